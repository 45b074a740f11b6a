package com.hikvision.automobile.model;

/**
 * One option of a camera setting in the option list, and whether it is the chosen one.
 */
public class OptionsModel {
    private String optionName;
    private boolean status;

    public OptionsModel(CharSequence optionName) {
        this.optionName = optionName.toString();
    }

    public String getOptionName() {
        return optionName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
