package com.pridevia.android.core;

/**
 * The options tab.
 */
public class OptionsActivity extends AbstractPrideviaActivity {
}
