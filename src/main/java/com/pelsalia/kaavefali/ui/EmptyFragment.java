package com.pelsalia.kaavefali.ui;

import androidx.fragment.app.Fragment;

/**
 * Blank filler for the details pane of Submissions when no screen is shown there.
 */
public class EmptyFragment extends Fragment {
}
