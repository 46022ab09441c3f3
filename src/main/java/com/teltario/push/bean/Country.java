/*
 * Captures the device's default country code and display name when an instance is built; equality
 * and hashing use only the code, while the name appears only in toString.
 */
package com.teltario.push.bean;

import java.util.Locale;

public class Country {

    private String CountryCode;
    private String CountryName = Locale.getDefault().getDisplayCountry();

    public Country() {
        // Both values are read at construction, so a later locale change is not reflected; equals
        // treats two null codes as equal.
        CountryCode = Locale.getDefault().getCountry();
    }

    public String getCountryCode() {
        return CountryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;

        Country country = (Country) o;

        return !(CountryCode != null ? !CountryCode.equals(country.CountryCode) : country.CountryCode != null);

    }

    @Override
    public int hashCode() {
        return CountryCode != null ? CountryCode.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Country{" +
                "CountryName='" + CountryName + '\'' +
                ", CountryCode='" + CountryCode + '\'' +
                '}';
    }
}
