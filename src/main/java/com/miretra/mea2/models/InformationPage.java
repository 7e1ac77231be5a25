/*
 * Information item that adds a text body to the common fields.
 */
package com.miretra.mea2.models;

public interface InformationPage extends InformationItem {
  String getBody();
}
