/*
 * Shows TinVerify's list of TIN check results in a vertical RecyclerView. The adapter is handed
 * the list from getTinValidationResults, so the host activity's application must be a TinVerify
 * and the layout root must be a RecyclerView.
 */
package at.renvivan.tinverifypro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists every saved TIN check result, newest first, over the application's own result list.
 */
public class TinReportsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_tinreports, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RecyclerAdapter(((TinVerify) getActivity().getApplication()).getTinValidationResults()));
        return recyclerView;
    }
}
