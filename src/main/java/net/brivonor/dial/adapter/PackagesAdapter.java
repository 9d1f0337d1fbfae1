/*
 * Shows packages as cards with name, rate text, duration and a price labelled in TK, tints the
 * card whose id matches the current package id from P, and reports taps to
 * PackagesAdapterListener. Rows read packageModelListFiltered, which the constructor sets to the
 * same object as packageModelList. The filter republishes that same list, so replace() changes
 * what is shown by clearing and refilling the shared list and then notifying.
 */
package net.brivonor.dial.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrilin.ducommcore.model.PackageModel;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;

import java.util.ArrayList;
import java.util.List;

import net.brivonor.dial.R;

public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.MyViewHolder> implements Filterable {
    private static final String TAG = PackagesAdapter.class.getSimpleName();

    private Context context;
    private List<PackageModel> packageModelList;
    private List<PackageModel> packageModelListFiltered;

    private PackagesAdapterListener listener;

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView pkgName;
        TextView minsAmount;
        TextView duration;
        TextView rate;
        TextView price;

        MyViewHolder(View view) {
            super(view);
            pkgName = view.findViewById(R.id.tvPkgName);
            minsAmount = view.findViewById(R.id.tvMinsAmountCardPackage);
            duration = view.findViewById(R.id.tvDurationCardPackage);
            rate = view.findViewById(R.id.tvRateCardPackage);
            price = view.findViewById(R.id.tvPriceCardPackage);
            // The position is read at tap time, and a holder without a position (NO_POSITION)
            // ignores the tap.
            view.setOnClickListener(view1 -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                // Reads from the shown list, so the reported package matches the tapped card.
                PackageModel p = packageModelListFiltered.get(pos);
                Lg.d(TAG, "Selected package: " + p.toString() );
                listener.onPackageSelected(p);
            });
        }
    }

    public PackagesAdapter(Context context, List<PackageModel> packageModelList, PackagesAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.packageModelList = packageModelList;
        this.packageModelListFiltered = packageModelList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.card_package, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        PackageModel model = packageModelListFiltered.get(position);
        holder.pkgName.setText(model.getPackageName());
        holder.minsAmount.setText(model.getPackageRateString());
        holder.duration.setText(model.getPackageDuration());
        // Appends the currency label, so a price of 50 shows as "50TK".
        String price = model.getPackagePrice() + "TK";
        holder.price.setText(price);

        // Both branches set a colour because recycled cards keep their last background.
        if ( model.getPackageId() == P.getCurrPkgId(context))
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.transBlue));
        else
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
    }


    @Override
    public int getItemCount() {
        return packageModelListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                filterResults.values = packageModelListFiltered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Re-applies the same list and redraws every card.
                packageModelListFiltered = (ArrayList<PackageModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Updates the list in place instead of swapping references, so the shared filtered list sees
     * the new packages too.
     */
    public void replace(ArrayList<PackageModel> packageModels) {
        packageModelList.clear();
        packageModelList.addAll(packageModels);
        notifyDataSetChanged();
    }


    /**
     * Gets the package of a tapped card.
     */
    public interface PackagesAdapterListener {
        void onPackageSelected(PackageModel pack) ;
    }
}
