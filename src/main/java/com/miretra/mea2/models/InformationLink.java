/*
 * Information item that adds a URL to the common fields.
 */
package com.miretra.mea2.models;

import java.net.URL;

public interface InformationLink extends InformationItem {
  URL getURL();
}
