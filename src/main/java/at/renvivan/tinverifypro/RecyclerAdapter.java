/*
 * Binds a list of TinResponse results to report rows showing the status, number, country and date,
 * each with delete and share buttons. The adapter keeps the caller's list and the last parent view
 * group; the row handlers use that group for resources, for finding the recycler view and for
 * starting the share chooser. Delete removes the result's file from the data folder and its list
 * entry, then hides the recycler view once the list is empty. Share sends that file through a
 * chooser.
 */
package at.renvivan.tinverifypro;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.renvivan.tinverifypro.tin.TinResponse;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
    /**
     * The caller's list itself is kept rather than a copy, so removals by the delete button also
     * change the caller's list.
     */
    private ArrayList<TinResponse> dataSource;
    /**
     * Set in each onCreateViewHolder and read by onBindViewHolder and the row handlers, so no row
     * can be bound before one has been created.
     */
    private ViewGroup parent;


    public RecyclerAdapter(ArrayList<TinResponse> tinValidationResults) {
        dataSource = tinValidationResults;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tin_report_item, viewGroup, false);
        RecyclerAdapter.ViewHolder vh = new RecyclerAdapter.ViewHolder(v);
        this.parent = viewGroup;
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // validStructure alone picks both the color and the text of the status label.
        if (dataSource.get(position).validStructure) {
            holder.lblTinStatus.setTextColor(parent.getResources().getColor(R.color.valid));
            holder.lblTinStatus.setText(R.string.verificationResultValidTinNumber);
        } else {
            holder.lblTinStatus.setTextColor(parent.getResources().getColor(R.color.invalid));
            holder.lblTinStatus.setText(R.string.verificationResultInvalidTinNumber);
        }

        holder.lblTinNumber.setText(dataSource.get(position).tinNumber);
        holder.lblCountry.setText(dataSource.get(position).countryCode);
        // Stored dates in year-month-day form are shown as day.month.year. A string that doesn't
        // parse leaves requestDate null and the date label empty.
        SimpleDateFormat sdfOrig = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date requestDate=null;
        try {
            requestDate = sdfOrig.parse(dataSource.get(position).requestDate);
        } catch (ParseException e) {
        }
        if (requestDate!= null) {
            holder.lblTinDate.setText(sdf.format(requestDate));
        } else {
            holder.lblTinDate.setText("");
        }


        // The handler reads holder.getPosition() at click time instead of the bound position, so
        // it acts on the row's current place after earlier rows have been removed.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TinResponse tinValidationResult = dataSource.get(holder.getPosition());
                deleteTinResponseFile(tinValidationResult.getResponseFileName());
                dataSource.remove(holder.getPosition());
                // Hides the list when the last result is deleted.
                if (dataSource.size() == 0) {
                    RecyclerView mRecyclerView = (RecyclerView) (parent.findViewById(R.id.recycler_view));
                    mRecyclerView.setVisibility(View.GONE);
                }
                notifyItemRemoved(holder.getPosition());
            }
        });

        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TinResponse tinValidationResult = dataSource.get(holder.getPosition());
                shareTinResponseFile(tinValidationResult.getResponseFileName());
            }
        });


    }


    /**
     * Builds the path as storage root, then TIN_DATA_DIR, then fileName. The result of delete is
     * ignored, so the row is removed even if the file was not.
     */
    private void deleteTinResponseFile(final String fileName) {
        File roots = Environment.getExternalStorageDirectory();
        String path = roots.getPath();
        String localDataDirPath = path + "/" + Constants.TIN_DATA_DIR;
        File tinFile2Delete = new File(localDataDirPath + "/" + fileName);
        tinFile2Delete.delete();
    }


    /**
     * Sends one file URI in an ACTION_SEND_MULTIPLE list as text/plain. The chooser is started
     * from the parent's context, so a row must already have been created.
     */
    private void shareTinResponseFile(final String fileName) {
        ArrayList<Uri> uris = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");

        File roots = Environment.getExternalStorageDirectory();
        String path = roots.getPath();
        String localDataDirPath = path + "/" + Constants.TIN_DATA_DIR;
        File tinFile2Share = new File(localDataDirPath + "/" + fileName);

        Uri uri = Uri.fromFile(tinFile2Share);
        uris.add(uri);

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        String chooserHeaderText = parent.getResources().getString(R.string.shareDialogHeadertextOneItem);
        parent.getContext().startActivity(
                Intent.createChooser(intent, chooserHeaderText));
    }


    @Override
    public int getItemCount() {
        return dataSource.size();
    }

    /**
     * Looks up the row's six views once, so that binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView lblTinNumber;
        protected TextView lblTinStatus;
        protected TextView lblTinDate;
        protected ImageView btnShare;
        protected ImageView btnDelete;
        protected TextView lblCountry;


        public ViewHolder(View itemView) {
            super(itemView);
            lblTinNumber = (TextView)itemView.findViewById(R.id.lblTinNumber);
            lblTinStatus = (TextView)itemView.findViewById(R.id.lblTinStatus);
            lblTinDate = (TextView)itemView.findViewById(R.id.lblTinDate);
            btnShare = (ImageView)itemView.findViewById(R.id.btnShare);
            btnDelete = (ImageView)itemView.findViewById(R.id.btnDelete);
            lblCountry = (TextView)itemView.findViewById(R.id.lblCountry);
        }
    }


}
