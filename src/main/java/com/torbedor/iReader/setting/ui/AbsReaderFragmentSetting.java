/*
 * Settings-fragment base with helpers that pick a ListPreference entry by index from a stored
 * integer and then copy the chosen entry into the summary. Each helper does nothing when the
 * preference is null.
 */
package com.torbedor.iReader.setting.ui;

import android.preference.ListPreference;

public abstract class AbsReaderFragmentSetting extends AbsFragmentSetting {

    /**
     * Maps 0, 5, 15 and 12000 to indices 0 to 3; for example, item 15 selects index 2. Any other
     * value leaves the selection as it was, but the summary is still refreshed from the current
     * entry.
     */
    public void setIntervalValue(ListPreference listPreference,int item ) {
        if(null == listPreference){
            return;
        }
        switch (item) {
            case 0:
                listPreference.setValueIndex(0);
                break;
            case ActivityReaderSetting.VALUE_5:
                listPreference.setValueIndex(1);
                break;
            case ActivityReaderSetting.VALUE_15:
                listPreference.setValueIndex(2);
                break;
            case ActivityReaderSetting.VALUE_12000:
                listPreference.setValueIndex(3);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());

    }

    /**
     * Only 0 and 1 are mapped, each to the same index.
     */
    public void setToggleValue(ListPreference listPreference, int item) {
        if(null == listPreference){
            return;
        }
        switch (item) {
            case 0:
                listPreference.setValueIndex(0);
                break;
            case 1:
                listPreference.setValueIndex(1);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());
    }


    /**
     * 45, 90 and 120 select indices 0 to 2, and 0 selects the last index, 3, so in this list zero
     * comes after the angles.
     */
    public void setRotationValue(ListPreference listPreference, int item) {
        if(null == listPreference){
            return;
        }
        switch (item) {
            case ActivityReaderSetting.ANGLE_45:
                listPreference.setValueIndex(0);
                break;
            case ActivityReaderSetting.ANGLE_90:
                listPreference.setValueIndex(1);
                break;
            case ActivityReaderSetting.ANGLE_120:
                listPreference.setValueIndex(2);
                break;
            case ActivityReaderSetting.OPTION_ZERO:
                listPreference.setValueIndex(3);
                break;
        }
        listPreference.setSummary(listPreference.getEntry());
    }
}
