package com.miretra.mea2.models;

/**
 * Interface for classes that keep track of counter variables.
 */
public interface Counter {

  /* =================================== Public Methods =================================== */

  /**
   * Increments the counter by one.
   */
  public void increment();
  
  /**
   * Increments the counter by the given amount.
   * @param value the amount to increment by.
   */
  public void add(int value);
  
  /**
   * Types used by the counter system to track user actions and 
   * establishes the API endpoints structure of the REST API
   */
  public enum Type {

    /* Application Launch */
    APP_LAUNCH("launch:mobile:<id>"),

    /* Calendar */
    CALENDAR("view:mobile:calendar"),

    /* CalendarEvent Items */
    EVENT_VIEW("view:mobile:detail:<id>"),
    /**
     * The <id> placeholder must be substituted by the caller before the text is used as a counter
     * key.
     */
    DETAILS_VIDEO("view:mobile:detail:<id>:video"),
    DETAILS_FACEBOOK("view:mobile:detail:<id>:facebook"),
    DETAILS_TWITTER("view:mobile:detail:<id>:twitter"),

    /* Admission Items */
    ADMISSION("view:mobile:admission"),

    /* Map */
    MAP("view:mobile:map"),
    MAP_GOOGLE("view:mobile:map:google"),
    MAP_IMAGE("view:mobile:map:image"),

    /* Information (Text Pages) */
    INFO("view:mobile:info"),
    INFO_WEBSITE("view:mobile:info:web"),

    /* More (Link List) */
    MORE("view:mobile:more"),
    MORE_URL("view:mobile:more:<id>"),

    /* Photo */
    PHOTO("view:mobile:photo"),
    PHOTO_ADD("view:mobile:photo:add"),
    PHOTO_SHARE_OTHER("share:mobile:photo:other"),
    PHOTO_SHARE_EMAIL("share:mobile:photo:email"),
    PHOTO_SHARE_FACEBOOK("share:mobile:photo:facebook"),
    PHOTO_SHARE_TWITTER("share:mobile:photo:twitter"),

    /* Settings */
    SETTINGS("view:mobile:settings"),

    /* Advertising Banners */
    BANNER_SHOW("show:mobile:banner:<id>"),
    BANNER_VIEW("view:mobile:banner:<id>"),

    /* Adding/Removing Calendar Event */
    EVENT_ADD("add:mobile:calendar:<id>"),
    EVENT_REMOVE("remove:mobile:calendar:<id>"),

    ADMISSION_BUY_ONLINE("view:mobile:tickets:online"),
    ADMISSION_CALL("view:mobile:tickets:call"),
    
    INFO_MORE("view:mobile:info:<id>"),

    LANGUAGE("view:mobile:language:<id>");

    /**
     * The wire text is exposed only through toString, so renaming a constant keeps the key, but
     * editing the string changes what is counted.
     */
    private String text;

    Type(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return this.text;
    }
  }
}
