/*
 * One static map from string keys to Form objects, shared process-wide.
 */
package com.zalvaza.niva.model;

import java.util.HashMap;

public class Milestone {
    public static HashMap<String, Form> formDetails = new HashMap<>();
}
