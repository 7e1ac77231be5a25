package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.MediaTag;

import java.util.List;

/**
 * A media object.
 * <p/>
 * All media has a title, a role, tags, and one or more images.
 */
public interface Media {
  /**
   * The unique id for this media
   */
  long getId();

  /**
   * The title of this media
   */
  String getTitle();

  /**
   * The role of this media.
   * <p/>
   * The role indicates where an image should be displayed.
   */
  String getRole();

  /**
   * Text describing this media.
   * <p/>
   * Returns null if no text is available.
   */
  String getDescription();

  /**
   * The tags for this media.
   * <p/>
   * If there are no tags, will return an empty list.
   */
  List<MediaTag> getTags();

  /**
   * The list of images associated with this media.
   * <p/>
   * The {@link Image image} objects represent different sizes or different but related images.
   */
  List<Image> getImageList();
}
