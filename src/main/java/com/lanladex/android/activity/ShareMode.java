package com.lanladex.android.activity;

/**
 * Ordinals follow declaration order: TEXT is 0 and FILES is 1.
 */
enum ShareMode
{

    /* Enum with two possible values */
    TEXT, FILES;

}
