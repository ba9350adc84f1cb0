/*
 * A plain list type for applications, with no behaviour of its own.
 */
package com.torbetia.alexandrov.library.model.data;

import java.util.ArrayList;

public class ApplicationArray extends ArrayList<Application> {
}
