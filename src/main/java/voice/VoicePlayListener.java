package voice;

import app.stats.AudioPlayerBase;

/**
 * 书架等界面对播放器的监听: 只关心播放状态(哪本书在播), 事件按需覆盖。
 */
public abstract class VoicePlayListener extends AudioPlayerBase {
}
