/*
 * RadioGroup that keeps a single checked button even when the radio buttons sit inside nested
 * child layouts, such as rows. When a ViewGroup child is added, its radio buttons are collected
 * recursively and given ids if they have none. Each gets a listener that sends a new check to the
 * group's check(). Removing that child clears those listeners. check() uses a flag so that state
 * changes caused by the group's own check are not handled a second time.
 */
package com.melsalin.indirme.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class MultiRowsRadioGroup extends RadioGroup {
    // Guards against re-entrant calls to check().
    private boolean checking = false;

    /**
     * Registering in the constructor means children inflated from XML pass through the listener as
     * they are attached.
     */
    public MultiRowsRadioGroup(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        registerHierarchyListener();
    }

    /**
     * A null group gives an empty list instead of being walked.
     */
    private ArrayList<RadioButton> getRadioButtons(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return new ArrayList();
        }
        ArrayList<RadioButton> arrayList = new ArrayList();
        collectRadioButtons(viewGroup, arrayList);
        return arrayList;
    }

    private void registerHierarchyListener() {
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only direct children that are ViewGroups are searched; a RadioButton added
                // directly is not handled by this loop.
                if (parent == MultiRowsRadioGroup.this && (child instanceof ViewGroup)) {
                    Iterator it = MultiRowsRadioGroup.this.getRadioButtons((ViewGroup) child).iterator();
                    while (it.hasNext()) {
                        final RadioButton radioButton = (RadioButton) it.next();
                        int id = radioButton.getId();
                        // check() needs a real id to target the button.
                        if (id == View.NO_ID) {
                            // Generated ids are used from API 17 on. Older versions fall back to
                            // the button's hash code.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                id = View.generateViewId();
                            } else {
                                id = radioButton.hashCode();
                            }
                            radioButton.setId(id);
                        }
                        // A button already checked in the layout becomes the group's selection. If
                        // several are checked, each call overrides the previous one, so the last
                        // one in tree order wins.
                        if (radioButton.isChecked()) {
                            MultiRowsRadioGroup.this.check(id);
                        }
                        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (isChecked) {
                                    // Detaching the listener while check() runs stops the button's
                                    // own state change from calling back into this code. `this`
                                    // then puts the same listener back.
                                    radioButton.setOnCheckedChangeListener(null);
                                    MultiRowsRadioGroup.this.check(compoundButton.getId());
                                    radioButton.setOnCheckedChangeListener(this);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // Buttons in a removed row lose their listeners, so they no longer drive the
                // group's selection.
                if (parent == MultiRowsRadioGroup.this && (child instanceof ViewGroup)) {
                    Iterator it = MultiRowsRadioGroup.this.getRadioButtons((ViewGroup) child).iterator();
                    while (it.hasNext()) {
                        ((RadioButton) it.next()).setOnCheckedChangeListener(null);
                    }
                }
            }
        });
    }

    /**
     * Depth-first search in child order. It does not descend into a RadioButton.
     */
    private void collectRadioButtons(ViewGroup viewGroup, ArrayList<RadioButton> arrayList) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof RadioButton) {
                arrayList.add((RadioButton) childAt);
            } else if (childAt instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) childAt, arrayList);
            }
        }
    }

    @Override
    public void check(int id) {
        // Calls made while super.check is running are dropped. For example, group.check(5) checks
        // button 5, whose listener calls check(5) again; that call is ignored because the flag is
        // still true.
        if (!this.checking) {
            this.checking = true;
            super.check(id);
            this.checking = false;
        }
    }
}
