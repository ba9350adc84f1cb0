/*
 * A plain list type for bookmarks, with no behaviour of its own.
 */
package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

public class BookmarkArray extends ArrayList<Bookmark> {
}
