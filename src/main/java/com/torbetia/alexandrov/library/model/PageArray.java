/*
 * A plain list type for pages, with no behaviour of its own.
 */
package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

public class PageArray extends ArrayList<Page> {
}
