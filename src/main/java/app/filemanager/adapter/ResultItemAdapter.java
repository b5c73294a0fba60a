package app.filemanager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TelriBex.FileOpsPro.R;

import app.util.AppHelpers;

import java.util.ArrayList;

/**
 * This class is responsible for populating and displaying result messages.
 */
public class ResultItemAdapter extends RecyclerView.Adapter {

    public ArrayList<String> results;

    /**
     * Custom RecyclerView Adapter that populates a view with items represented by a custom view holder class
     *
     * @param context  Current context
     * @param results    Array list of string results to be displayed
     */
    public ResultItemAdapter(Context context, ArrayList<String> results) {
        this.results = results;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = AppHelpers.inflateLayout(parent, R.layout.results_context_list_item, parent, false);
        return new ResultItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ResultItemViewHolder resultHolder = (ResultItemViewHolder) holder;
        try {
            String result = results.get(position);

            resultHolder.resultText.setText(result);
            // The check matches "Error:" anywhere in the message. Both branches set a color, so a
            // recycled row never keeps the previous row's color.
            if(result.contains("Error:")){
                resultHolder.resultText.setTextColor(Color.parseColor("#FF4017"));
            }
             else {
                resultHolder.resultText.setTextColor(Color.parseColor("#2196F3"));
            }



        } catch (NullPointerException e) {
            Log.d("ResultAdapter", "onBindViewHolder: Null Pointer: " + e.getMessage());
        }

    }

    public static class ResultItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView resultText;

        public ResultItemViewHolder(View itemView) {
            super(itemView);

            resultText = itemView.findViewById(R.id.txt_cryptor_result_item);

        }

        @Override
        public void onClick(View v) {
            // Result items have no click action
        }
    }
}
