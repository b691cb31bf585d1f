// Stand-in for com.mukesh.countrypicker.Country: own code written from this app's calls.
package com.mukesh.countrypicker;

/**
 * One entry of the country picker: ISO code, display name and flag drawable (0 when there is none).
 */
public class Country {
    private String code;
    private String name;
    private int flag;

    public Country() {
    }

    Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
