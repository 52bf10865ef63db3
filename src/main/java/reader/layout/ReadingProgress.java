/*
 * Holds reading progress values and labels in one shared instance and formats the progress as
 * percentage text.
 */
package reader.layout;

import java.text.DecimalFormat;

public class ReadingProgress {
	public float progress; // 百分比进度
	public float maxProgress;
	public String startText;
	public String firstLabel;
	public String endText;

	public DecimalFormat percentFormat = new DecimalFormat("0.00");

	public static ReadingProgress instance = null;

	/**
	 * Created on the first call and reused afterwards; the public static field can also be
	 * assigned directly.
	 */
	public static ReadingProgress getInstance() {
		if (instance == null) {
			instance = new ReadingProgress();
		}
		return instance;
	}
	public void setMaxProgress(float value) {
		maxProgress = value;
	}

	public void setProgress(float value) {
		progress = value;
	}

	public String getPercentText() {
		// progress is treated as a fraction: 0.1234f becomes "12.34%", with two decimals, at least
		// one integer digit and the default locale's decimal separator.
		return percentFormat.format(progress * 100.0f) + "%";
	}

	public float getMaxProgress(){

		return maxProgress;
	}

	public float getProgress(){
		return progress;
	}

	public String getFirstLabel(){
		return firstLabel;
	}
	public String getEndText(){
		return endText;
	}

	public void setFirstLabel(String value){
		firstLabel=value;
	}
	public void setEndText(String value){
		endText=value;
	}
}
