/*
 * Fragment that only inflates fragment_main and holds no state; attachToRoot is false because the
 * fragment manager adds the returned view to the container itself.
 */
package com.melsalin.indirme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melsalin.indirme.R;

public class MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }
}
