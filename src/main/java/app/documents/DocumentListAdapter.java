/*
 * Binds a list of JSON document records to rows that show a title and a date. Each row then starts
 * a background task that asks the server for the file's length. When the length is at least 1024
 * bytes, the task rewrites the date line with the size in Ko or Mo. Each task carries its target
 * TextView in and back out through a SizeResult.
 */
package app.documents;

import android.app.Activity;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

import www.bceao.bceao.R;

public class DocumentListAdapter extends BaseAdapter {
   /**
    * getView casts each element to JSONObject outside its try block, so every element must be one.
    */
   public ArrayList items;
   Activity activity;
   LayoutInflater inflater;

   public DocumentListAdapter( ArrayList items,  Activity activity) {
      super();
      this.items = items;
      this.activity = activity;
      this.inflater = LayoutInflater.from(activity);
   }

   @Override
   public int getCount() {
      return this.items.size();
   }

   @Override
   public Object getItem(int position) {
      return position;
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View row = this.inflater.inflate(R.layout.row_document, null);

      TextView title = row.findViewById(R.id.title);
      TextView date = row.findViewById(R.id.date);
      JSONObject item = (JSONObject)this.items.get(position);

      try {
         // Html.fromHtml renders markup in the title as formatting rather than showing the tags as
         // text.
         title.setText(Html.fromHtml(item.getString("title")));
         // The plain date is shown at once and stays as the final text if the size lookup produces
         // nothing.
         date.setText(item.getString("field_date").trim());

         // Loads the file size in the background and appends it to the date line
         FileSizeLoader task = new FileSizeLoader();
         // doInBackground reads args[0] as the view and args[1] as the item, so this argument
         // order must be kept.
         task.execute(date, item);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      return row;
   }

   private class FileSizeLoader extends AsyncTask<Object, Void, SizeResult> {

      protected void onPreExecute() {
      }

      protected SizeResult doInBackground(Object... args) {
         String detailsText = "";
         SizeResult result = new SizeResult();
         try {
            TextView dateView = (TextView) args[0];
            JSONObject item = (JSONObject) args[1];
            // The file URL is the base string resource with the item's field_fichier value
            // appended.
            URL url = new URL(DocumentListAdapter.this.activity.getString(R.string.url) + item.getString("field_fichier"));
            URLConnection connection = url.openConnection();
            connection.connect();
            // getContentLength gives -1 when the server sends no length, which matches neither
            // branch below and leaves the text empty.
            int size = connection.getContentLength();
            ((HttpURLConnection) connection).disconnect();
            // The stored preference is read but its value is not used
            PreferenceManager.getDefaultSharedPreferences(DocumentListAdapter.this.activity).getString(DocumentListAdapter.this.activity.getString(R.string.prefSiteCode), "");
            // Integer division truncates, so 2,500,000 bytes gives "2 Mo" and 5,000 bytes gives "4
            // Ko".
            if (size >= 1048576) {
               detailsText = item.getString("field_date").trim() + " / PDF (" + size / 1048576 + " Mo)";
            }
            else if (size >= 1024) {
               detailsText = item.getString("field_date").trim() + " / PDF (" + size / 1024 + " Ko)";
            }

            // These fields are filled only when nothing above threw; otherwise both stay null.
            result.view = dateView;
            result.text = detailsText;
         }
         catch (Exception e) {
            e.printStackTrace();
         }
         return result;
      }

      protected void onProgressUpdate(Void... values) {
         reportProgress(values);
      }

      protected void onPostExecute(SizeResult result) {
         // onPostExecute runs on the UI thread, which is why the TextView is updated here and not
         // in doInBackground.
         applyResult(result);
      }

      protected void applyResult(SizeResult result) {
         try {
            // Empty text keeps the plain date; a null text from a failed lookup throws here, is
            // caught, and leaves the view unchanged.
            if (result.text.length() > 0) {
               result.view.setText(result.text);
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      protected void reportProgress(Void... values) {

      }
   }

   public class SizeResult {
      public TextView view;
      public String text;
   }
}
