package com.zalvaza.niva.model.medicalcharts;

/**
 * A note of the form. The app reads no part of it.
 */
public class Notes {
}
