// Stand-in for com.mukesh.countrypicker.listeners.OnCountryPickerListener: own code written from this app's calls.
package com.mukesh.countrypicker.listeners;

import com.mukesh.countrypicker.Country;

/**
 * Receives the country picked in a CountryPicker dialog.
 */
public interface OnCountryPickerListener {

    void onSelectCountry(Country country);
}
