/*
 * Checks TaskRunner's sequential run using two anonymous tasks whose outcome the test sets by
 * hand. A success ends the run with one onSucceeded and cancels the task not yet tried. Each
 * failure moves on to the next task, until an empty queue gives one onFailed. Every callback
 * appends to the shared outcome list, so its string form shows which callbacks ran and how many
 * times.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 任务队列依次执行: 一个任务成功即结束时告知成功, 队列跑完仍无成功时告知失败 */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    /**
     * JUnit creates a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> outcome = new ArrayList<>();

    /**
     * Queues the tasks in argument order and attaches a listener that records each callback by
     * name.
     */
    private TaskRunner runner(Task... tasks) {
        TaskRunner runner = new TaskRunner();
        for (Task task : tasks) {
            runner.addTask(task);
        }
        runner.setListener(new TaskRunner.Callback2() {
            @Override
            public void onSucceeded() {
                outcome.add("succeeded");
            }

            @Override
            public void onFailed() {
                outcome.add("failed");
            }
        });
        return runner;
    }

    @Test
    public void firstSuccessEndsTheRunAsSucceeded() {
        Task first = new Task() {};
        Task second = new Task() {};
        runner(first, second).start(true);
        // Idling the main looper after each step lets anything the runner posted there run before
        // the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Task.STATE_RUNNING, first.getState());

        first.completeSuccess();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[succeeded]", outcome.toString());
        // The second task never ran; ending on the first success cancels it.
        assertEquals(Task.STATE_CANCELLED, second.getState());
    }

    @Test
    public void queueRunningOutWithoutSuccessEndsAsFailed() {
        Task first = new Task() {};
        Task second = new Task() {};
        runner(first, second).start(true);
        shadowOf(Looper.getMainLooper()).idle();

        first.completeFailure();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first failure the runner has moved on, and the second task is running.
        assertEquals(Task.STATE_RUNNING, second.getState());
        second.completeFailure();
        shadowOf(Looper.getMainLooper()).idle();

        // A single onFailed arrives only after the last task fails; the first failure produced no
        // callback.
        assertEquals("[failed]", outcome.toString());
    }
}
