/*
 * Shows Logs entries in a RecyclerView and lets the user select at most one row. A row click
 * updates the adapter's bitField and then passes the clicked position to the SonoLogsFragment
 * instance. Binding paints the selected row cyan and the others white, and getBitField reports
 * which row is selected.
 */
package com.renmetro.sonoconfig;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmetro.sonoconfig.parent_fragment.SonoLogsFragment;

import java.util.BitSet;
import java.util.List;

public class RVAdapterLogs extends RecyclerView.Adapter<RVAdapterLogs.ViewHolder> {

    private final List<Logs> mValues;
    /**
     * Selection is kept by adapter position, not by Logs item, and onClick leaves at most one bit
     * set.
     */
    BitSet bitField = new BitSet();

    public RVAdapterLogs(List<Logs> items) {
        mValues = items;
    }

    @Override
    public RVAdapterLogs.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_log_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RVAdapterLogs.ViewHolder holder, int position) {
        Logs log = mValues.get(position);
        // The colour is read from bitField on every bind, so a recycled view takes the state of
        // the row it now shows.
        if (bitField.get(position)) {
            holder.itemView.setBackgroundColor(Color.CYAN);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
        holder.textView_item_number.setText("Item: " + log.getNumber());
        holder.textView_log_name.setText(log.getName());
        holder.textView_log_size.setText(log.getSize());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * This is an inner class so that onClick can reach the adapter's bitField.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View mView;
        private final TextView textView_item_number;
        private final TextView textView_log_name;
        private final TextView textView_log_size;
        public Logs mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            textView_item_number = (TextView) view.findViewById(R.id.textViewItemNumber);
            textView_log_name = (TextView) view.findViewById(R.id.textViewLogName);
            textView_log_size = (TextView) view.findViewById(R.id.textViewLogSize);
            this.itemView.setOnClickListener(this);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView_log_name.getText() + "'";
        }


        @Override
        public void onClick(View v) {

            // Toggles the clicked item as the only selected one

            int position = this.getLayoutPosition();

            // With row 2 selected, clicking row 2 leaves nothing selected, while clicking row 3
            // clears bit 2 and then sets bit 3.
            if (bitField.get(position)) {
                bitField.clear();
            } else {
                bitField.clear();
                bitField.set(position);
            }
         // This runs after bitField is updated, for both selecting and deselecting clicks.
         SonoLogsFragment.getInstance().updateList(position);
        }


    }
    public int getBitField(){
         // Returns the lowest set index, which is the one selected row, or -1 when nothing is
         // selected.
         return this.bitField.nextSetBit(0);
    }

    public void clearBitfield(){
        // This does not notify the RecyclerView, so rows on screen keep their colour until they
        // are bound again.
        this.bitField.clear();
    }

}
