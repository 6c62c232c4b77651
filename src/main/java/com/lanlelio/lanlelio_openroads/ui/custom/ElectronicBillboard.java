/*
 * Shows a panel of details for a road project or a task, inflated from a layout into this view.
 * Callers fill the value fields through the setters. setAsTask relabels the first three rows and
 * hides the rest, and setAsProject restores the labels and shows them again. Funding source codes
 * passed to setFundSource are shown as descriptions from a map built once from a string resource.
 */
package com.lanlelio.lanlelio_openroads.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlelio.lanlelio_openroads.R;

import java.util.HashMap;
import java.util.Map;

public class ElectronicBillboard extends LinearLayout {

	private TextView Name;
	private TextView Contractor;
	private TextView DateStarted;
	private TextView CompletionDate;
	private TextView Cost;
	private TextView Consultant;
	private TextView Office;
	private TextView FundSource;
	private ProgressBar PercentComplete;

	private TextView lblContractor;
	private TextView lblDateStarted;
	private TextView lblCompletionDate;
	private TextView lblCost;
	private TextView lblConsultant;
	private TextView lblOffice;
	private TextView lblFundSource;
	private TextView lblPercentComplete;
	private Map<String, String> funding_source_map;
	
	public ElectronicBillboard(Context context) {
		this(context, null);
	}
	
	public ElectronicBillboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.electronic_billboard, this);
		
		// Kept so the click listener can reach the panel, since this inside the anonymous class is
		// the listener.
		final ElectronicBillboard billboard = this;
		this.Name = (TextView)findViewById(R.id.txtName);
		this.Contractor = (TextView)findViewById(R.id.txtContractor);
		this.DateStarted = (TextView)findViewById(R.id.txtDateStarted);
		this.CompletionDate = (TextView)findViewById(R.id.txtCompletionDate);
		this.Cost = (TextView)findViewById(R.id.txtCost);
		this.Consultant = (TextView)findViewById(R.id.txtConsultant);
		this.Office = (TextView)findViewById(R.id.txtOffice);
		this.FundSource = (TextView)findViewById(R.id.txtFundSource);
		this.PercentComplete = (ProgressBar)findViewById(R.id.pgrsPercentComplete);

		this.lblContractor = (TextView)findViewById(R.id.lblContractor);
		this.lblDateStarted = (TextView)findViewById(R.id.lblDateStarted);
		this.lblCompletionDate = (TextView)findViewById(R.id.lblCompletionDate);
		this.lblCost = (TextView)findViewById(R.id.lblCost);
		this.lblConsultant = (TextView)findViewById(R.id.lblConsultant);
		this.lblOffice = (TextView)findViewById(R.id.lblOffice);
		this.lblFundSource = (TextView)findViewById(R.id.lblFundSource);
		this.lblPercentComplete = (TextView)findViewById(R.id.lblPercentComplete);
		
		Button btnClose = (Button)findViewById(R.id.btnClose);
		
		btnClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// INVISIBLE keeps the panel's layout space; callers must make it visible again to
				// reuse it.
				billboard.setVisibility(View.INVISIBLE);
			}
		});
		
		// Default shown until setPercentComplete is called.
		this.PercentComplete.setProgress(50);
		
		this.funding_source_map = new HashMap<String, String>();
    	String[] domains = getResources().getStringArray(R.array.funding_source_domain);
    	String[] domain;
    	
    	// each entry is "key|description"
    	for(String entry : domains) {
    		// The limit of 2 splits only at the first bar, so "A|B|C" maps key A to "B|C". Each
    		// entry needs a bar, or domain[1] throws. A repeated key keeps the later description.
    		domain = entry.split("\\|",2);
    		this.funding_source_map.put(domain[0], domain[1]);
    	}
	}

	/**
	 * set the project name
	 * @param value
	 */
	public void setName(String value) {
		this.Name.setText(value);
	}
	
	/**
	 * set the contractor
	 * @param value
	 */
	public void setContractor(String value) {
		this.Contractor.setText(value);
	}

	/**
	 * set the date started
	 * @param value
	 */
	public void setDateStarted(String value) {
		this.DateStarted.setText(value);
	}
	
	/**
	 * set the date completed
	 * @param value
	 */
	public void setCompletionDate(String value) {
		this.CompletionDate.setText(value);
	}
	
	/**
	 * set the cost
	 * @param value
	 */
	public void setCost(String value) {
		this.Cost.setText(value);
	}

	/**
	 * set the name of the consultant
	 * @param value
	 */
	public void setConsultant(String value) {
		this.Consultant.setText(value);
	}
	
	/**
	 * set the name of the office responsible
	 * @param value
	 */
	public void setOffice(String value) {
		this.Office.setText(value);
	}
	
	/**
	 * set the funding source
	 * @param value
	 */
	public void setFundSource(String value) {
		// The value is a code looked up in the map; a code with no entry gives null, so no
		// description is shown.
		this.FundSource.setText(this.funding_source_map.get(value));
	}
	
	/**
	 * set the percent completed
	 * @param value
	 */
	public void setPercentComplete(int value) {
		this.PercentComplete.setProgress(value);
	}
	
	/**
	 * set the billboard to show task details
	 * @param length
	 * @param batchNo
	 * @param userGroup
	 */
	public void setAsTask(String length, String batchNo, String userGroup) {
		// The project rows are reused for task data: a length of "12.5" shows as "12.5km" under
		// the Length label. The unused rows are hidden but keep their space.
		this.lblContractor.setText("Length:");
		this.lblDateStarted.setText("Batch:");
		this.lblCompletionDate.setText("User Group:");
		
		this.lblCost.setVisibility(INVISIBLE);
		this.Cost.setVisibility(INVISIBLE);
		this.lblConsultant.setVisibility(INVISIBLE);
		this.Consultant.setVisibility(INVISIBLE);
		this.lblOffice.setVisibility(INVISIBLE);
		this.Office.setVisibility(INVISIBLE);
		this.lblFundSource.setVisibility(INVISIBLE);
		this.FundSource.setVisibility(INVISIBLE);
		this.lblPercentComplete.setVisibility(INVISIBLE);
		this.PercentComplete.setVisibility(INVISIBLE);
		
		this.Contractor.setText(length + "km");
		this.DateStarted.setText(batchNo);
		this.CompletionDate.setText(userGroup);
	}
	
	/**
	 * set the billboard to show project details
	 */
	public void setAsProject() {
		// Only labels and visibility change here; the values written by setAsTask stay until the
		// setters are called again.
		this.lblContractor.setText("Contractor:");
		this.lblDateStarted.setText("Date Started:");
		this.lblCompletionDate.setText("Date Completed:");
		
		this.lblCost.setVisibility(VISIBLE);
		this.Cost.setVisibility(VISIBLE);
		this.lblConsultant.setVisibility(VISIBLE);
		this.Consultant.setVisibility(VISIBLE);
		this.lblOffice.setVisibility(VISIBLE);
		this.Office.setVisibility(VISIBLE);
		this.lblFundSource.setVisibility(VISIBLE);
		this.FundSource.setVisibility(VISIBLE);
		this.lblPercentComplete.setVisibility(VISIBLE);
		this.PercentComplete.setVisibility(VISIBLE);		
	}
}
