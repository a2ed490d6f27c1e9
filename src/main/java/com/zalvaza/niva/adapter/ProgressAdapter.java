/*
 * Renders a list of SingleMilestone entries in a RecyclerView as a progress timeline. A milestone
 * whose header is the "____" marker becomes a centred message row with the header, date and image
 * hidden. Any other milestone shows its header, created date and message, then expands its
 * optional JSON content into form views. Each section gets one bold label, and each field gets
 * either a checked read-only checkbox or a label with its value below it. The shared typeface
 * field is loaded when holders are created and is used when the form views are built.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.model.SingleMilestone;
import com.zalvaza.niva.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final ArrayList<SingleMilestone> milestones;
	private final Context context;
	/**
	 * Shared by every holder and by the views built in onBindViewHolder, and reassigned each time
	 * a holder is created.
	 */
	Typeface typeface;


	public ProgressAdapter(Context context, ArrayList<SingleMilestone> milestones) {
		this.context = context;
		this.milestones = milestones;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consult_progress_row, parent, false);
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		return new ProgressViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		SingleMilestone milestone = milestones.get(position);
		ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
		// The marker row shows only its message, in all_milestone_loaded_color, and adds nothing
		// to formContainer.
		if(milestone.getHeader().equalsIgnoreCase("____")) {
			progressViewHolder.header.setVisibility(View.GONE);
			progressViewHolder.createdDate.setVisibility(View.GONE);
			progressViewHolder.image.setVisibility(View.GONE);
			progressViewHolder.message.setText(milestone.getMessage());
			progressViewHolder.message.setTextColor(ContextCompat.getColor(context, R.color.all_milestone_loaded_color));
			progressViewHolder.message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		}
		else {
			// Visibility and alignment are set explicitly in both branches, so each bind leaves
			// the row in a known state.
			progressViewHolder.image.setVisibility(View.VISIBLE);
			progressViewHolder.header.setVisibility(View.VISIBLE);
			progressViewHolder.header.setText(milestone.getHeader());
			progressViewHolder.createdDate.setVisibility(View.VISIBLE);
			// A millisecond value of 0 means no timestamp, so the preformatted getDateCreated
			// string is shown. Otherwise the time is formatted through
			// AppUtils.formatDateTimeWithZone.
			if(milestone.getDateCreatedInMilliseconds() == 0)
				progressViewHolder.createdDate.setText(milestone.getDateCreated());
			else {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(milestone.getDateCreatedInMilliseconds());
				progressViewHolder.createdDate.setText(AppUtils.formatDateTimeWithZone(cal, context));
			}
			progressViewHolder.message.setText(milestone.getMessage());
			progressViewHolder.message.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

			LinearLayout formContainer = progressViewHolder.formContainer;

			// Cleared first, so rebinding the same holder does not stack a second copy of the form
			// views under the first.
			formContainer.removeAllViews();

			JSONObject content;
			try {
				content = milestone.getContent();
				// content is optional, but when present it must hold a "sections" array. A
				// JSONException anywhere in the walk stops the build and leaves the views added so
				// far.
				if(content != null) {
					JSONArray jsonSectionAry = content.getJSONArray("sections");
					for(int m = 0; m < jsonSectionAry.length(); m++) {
						JSONObject sectionData = jsonSectionAry.getJSONObject(m);
						TextView tView = new TextView(context);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						// These margins are raw pixels, so their on-screen size varies with screen
						// density.
						params.topMargin = 25;
						params.bottomMargin = 15;
						params.leftMargin = 3;
						tView.setText(sectionData.getString("label"));
						tView.setTextColor(context.getResources()
								.getColor(R.color.light_black));
						tView.setTypeface(typeface, Typeface.BOLD);
						tView.setLayoutParams(params);
						formContainer.addView(tView);

						if(sectionData.has("fields")) {
							JSONArray jsonFieldsAry = sectionData.getJSONArray("fields");
							for(int s = 0; s < jsonFieldsAry.length(); s++) {
								JSONObject fieldsData = jsonFieldsAry.getJSONObject(s);
								LinearLayout.LayoutParams labelParams;
								LinearLayout.LayoutParams valueParams;

								// Only a type of CHECKBOX, in any letter case, gets a checkbox.
								// Every other type shares the label-and-value layout.
								if(fieldsData.has("type")) {
									if(fieldsData.getString("type").equalsIgnoreCase("CHECKBOX")) {
										CheckBox checkBox = new CheckBox(context);
										labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
										labelParams.topMargin = 10;
										labelParams.leftMargin = 3;
										checkBox.setTypeface(typeface);
										checkBox.setText(fieldsData.getString("label"));
										checkBox.setLayoutParams(labelParams);
										// Shown checked and not clickable, so the box only
										// displays and cannot be toggled by the user.
										checkBox.setChecked(true);
										checkBox.setClickable(false);
										formContainer.addView(checkBox);
									}
									else {
										TextView textView = new TextView(context);
										labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
										labelParams.topMargin = 15;
										labelParams.leftMargin = 10;

										valueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
												LayoutParams.WRAP_CONTENT);
										valueParams.leftMargin = 25;
										textView.setTypeface(typeface);
										textView.setText(fieldsData.getString("label"));
										textView.setLayoutParams(labelParams);
										formContainer.addView(textView);
										textView.setTextColor(context.getResources().getColor(R.color.text_color_grep));

										TextView valueView = new TextView(context);
										valueView.setLayoutParams(valueParams);
										valueView.setTypeface(typeface);
										// A field without a value still adds an empty value view,
										// which keeps the label and value views paired.
										if(fieldsData.has("value")){
											valueView.setText(fieldsData.getString("value"));
										}
										formContainer.addView(valueView);
									}
								}
								else {
									// Fields with no type use the same label-and-value layout as
									// non-checkbox types.
									TextView textView = new TextView(context);
									labelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									labelParams.topMargin = 15;
									labelParams.leftMargin = 10;

									valueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
									valueParams.leftMargin = 25;
									textView.setTypeface(typeface);
									textView.setText(fieldsData.getString("label"));
									textView.setLayoutParams(labelParams);
									formContainer.addView(textView);
									textView.setTextColor(context.getResources().getColor(R.color.text_color_grep));

									TextView valueView = new TextView(context);
									valueView.setLayoutParams(valueParams);
									valueView.setTypeface(typeface);
									if(fieldsData.has("value")){
										valueView.setText(fieldsData.getString("value"));
									}
									formContainer.addView(valueView);

								}
							}
						}
					}
				}
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class ProgressViewHolder extends RecyclerView.ViewHolder {
		protected final TextView header;
		private final TextView createdDate;
		private final TextView message;
		private final LinearLayout formContainer;
		private final ImageView image;

		public ProgressViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
			header = (TextView) itemLayoutView.findViewById(R.id.milestoneHeader);
			header.setTypeface(typeface);
			createdDate = (TextView) itemLayoutView.findViewById(R.id.milestoneCreatedDate);
			createdDate.setTypeface(typeface);
			message = (TextView) itemLayoutView.findViewById(R.id.milestoneMessage);
			message.setTypeface(typeface);
			formContainer = (LinearLayout) itemLayoutView.findViewById(R.id.consult_progress_form_container);
			image = (ImageView) itemLayoutView.findViewById(R.id.milestoneImage);
		}
	}

	@Override
	public int getItemCount() {
		return milestones.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items shift.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so RecyclerView reuses a holder only for the same
		// position. Every other row gets a new holder, which reloads the shared typeface.
		return position;
	}
}
