/*
 * Shows Setups names in a RecyclerView with single-row selection held in bitField. A click toggles
 * that row as the only selected one, then passes the position to the SonoSettingsFragment
 * instance. Binding colours the rows from bitField, and getBitField gives the selected index.
 */
package com.renmetro.sonoconfig;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmetro.sonoconfig.parent_fragment.SonoSettingsFragment;

import java.util.BitSet;
import java.util.List;

public class RVAdapterSetups extends RecyclerView.Adapter<RVAdapterSetups.ViewHolder> {

    private final List<Setups> mValues;
    /**
     * Bits are indexed by adapter position, and onClick keeps at most one bit set.
     */
    BitSet bitField = new BitSet();

    public RVAdapterSetups(List<Setups> items) {
        mValues = items;
    }

    @Override
    public RVAdapterSetups.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_setup_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RVAdapterSetups.ViewHolder holder, int position) {
        Setups setups = mValues.get(position);
        // The colour is recomputed on each bind, so reused views do not keep a stale highlight.
        if (bitField.get(position)) {
            holder.itemView.setBackgroundColor(Color.CYAN);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
        holder.textView_setup_name.setText(setups.getName());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View mView;
        private final TextView textView_setup_name;
        public Setups mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            textView_setup_name = (TextView) view.findViewById(R.id.textViewSetupName);
            this.itemView.setOnClickListener(this);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + textView_setup_name.getText() + "'";
        }


        @Override
        public void onClick(View v) {

            // Toggles the clicked item as the only selected one

            int position = this.getLayoutPosition();

            // Clicking the selected row deselects everything, while clicking another row moves the
            // selection there. For example, with row 0 selected, a click on row 4 leaves only bit
            // 4 set.
            if (bitField.get(position)) {
                bitField.clear();
            } else {
                bitField.clear();
                bitField.set(position);
            }
            // The fragment is told only after the selection has changed.
            SonoSettingsFragment.getInstance().updateList(position);
        }


    }
    public int getBitField(){
         // Returns the selected row index, or -1 when no bit is set.
         return this.bitField.nextSetBit(0);
    }

    public void clearBitfield(){
        // This resets the selection without refreshing any views.
        this.bitField.clear();
    }

}
