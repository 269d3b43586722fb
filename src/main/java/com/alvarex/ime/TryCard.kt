/*
 * Bundles a card's layout with its input field, status text and action button.
 */
package com.alvarex.ime

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class TryCard(val view: LinearLayout, val field: EditText, val status: TextView, val action: Button)
