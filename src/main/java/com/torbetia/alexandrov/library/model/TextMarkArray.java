package com.torbetia.alexandrov.library.model;

import java.util.ArrayList;

/**
 * Text marks in ascending offset order.
 */
public class TextMarkArray extends ArrayList<TextMark> {
}
