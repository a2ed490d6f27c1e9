/*
 * Nested field type: same attributes as UiFields, used in its sub-field lists.
 */
package com.zalvaza.niva.model.medicalcharts;

public class SubFields extends UiFields {

}
