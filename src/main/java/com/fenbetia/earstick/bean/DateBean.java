package com.fenbetia.earstick.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A date (yyyy-MM-dd) and the files of that date; two beans are equal when their dates are.
 */
public class DateBean {
    private String date;
    private final List<FileInfo> itemList = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<FileInfo> getItemList() {
        return itemList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DateBean)) return false;
        String other = ((DateBean) o).date;
        return date == null ? other == null : date.equals(other);
    }

    @Override
    public int hashCode() {
        return date == null ? 0 : date.hashCode();
    }
}
