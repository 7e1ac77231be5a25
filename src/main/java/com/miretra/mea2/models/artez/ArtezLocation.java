/*
 * Typed view of one location JSON object, built either from text or from an object nested in the
 * combined participant payload. Each getter passes one key constant to the wrapper's
 * null-returning lookups: text fields come back as String and the start date as a Date parsed with
 * the shared format.
 */
package com.miretra.mea2.models.artez;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class ArtezLocation, which wraps the JSON object returned from Artez.
 */
public class ArtezLocation extends ArtezJsonWrapper {
  public static final String LOCATION_NAME = "locationName";
  public static final String LOCATION_DESCRIPTION = "locationDescription";
  public static final String LOCATION_DESCRIPTION2 = "locationDescription2";
  public static final String ADDRESS_LINE_1 = "addressLine1";
  public static final String ADDRESS_LINE_2 = "addressLine2";
  public static final String ADDRESS_LINE_3 = "addressLine3";
  public static final String ADDRESS_LINE_4 = "addressLine4";
  public static final String CITY = "city";
  public static final String PROVINCE = "province";
  public static final String POSTAL_CODE = "postalCode";
  public static final String PROVNCE_FULL_NAME = "provinceFullName";
  public static final String LOCATION_START_DATE = "locationStartDate";
  /**
   * Capitalised, unlike the other keys; the lookup is case-sensitive, so the payload must use this
   * exact spelling.
   */
  public static final String COUNTRY_CODE = "CountryCode";
  public static final String COUNTRY = "country";

  /**
   * Parsing happens here, so malformed text throws JSONException before any getter runs.
   */
  public ArtezLocation(String artezEventJsonString) throws JSONException {
    super(new JSONObject(artezEventJsonString));
  }

  /**
   * Used by ArtezMobileParticipantWithSourceData, which passes in its nested location object.
   */
  public ArtezLocation(JSONObject locationjsonObj) {
    super(locationjsonObj);
  }

  /**
   * Null for an absent, JSON-null or non-matching value, so a missing date cannot be told apart
   * from a malformed one.
   */
  public Date getLocationStartDate() {
    return getDateValueOrNull(LOCATION_START_DATE);
  }

  public String getLocationName(){
	  return getStringValueOrNull(LOCATION_NAME);
  }
  
  public String getLocationDescription2(){
	  return getStringValueOrNull(LOCATION_DESCRIPTION2);
  }
  
  public String getLocationDescription(){
	  return getStringValueOrNull(LOCATION_DESCRIPTION);
  }
  
  /**
   * The four address lines are separate keys and any of them may be null, so callers that join
   * them should skip the null ones.
   */
  public String getAddressLine1() {
    return getStringValueOrNull(ADDRESS_LINE_1);
  }
  
  public String getAddressLine2() {
    return getStringValueOrNull(ADDRESS_LINE_2);
  }
  
  public String getAddressLine3() {
    return getStringValueOrNull(ADDRESS_LINE_3);
  }
  
  public String getAddressLine4() {
    return getStringValueOrNull(ADDRESS_LINE_4);
  }
  
  public String getCity() {
	  return getStringValueOrNull(CITY);
  }
  
  public String getProvince() {
	  return getStringValueOrNull(PROVINCE);
  }
  
  public String getPostalCode() {
	  return getStringValueOrNull(POSTAL_CODE);
  }
  
  public String getProvinceFullName() {
	  return getStringValueOrNull(PROVNCE_FULL_NAME);
  }
  
  public String getCountryCode() {
	  return getStringValueOrNull(COUNTRY_CODE);
  }
  
  public String getCountry() {
	  return getStringValueOrNull(COUNTRY);
  }
}
