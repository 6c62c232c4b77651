/*
 * Draws a project or task route as a map polyline that is selected by tapping near any segment,
 * which turns it green and fills the shared billboard panel from its attributes. The selection
 * lives in the static MainActivity.selectedFeature, which this class and RSPoint both read and
 * overwrite, so selecting a feature first restores the previous one's normal paint. A long press
 * clears the selection. Attributes must be set before a tap, because setAsSelected copies them
 * into the billboard only at that moment.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Polyline;

public class RSLine extends Polyline {
    private String Title, Layer;
    /**
     * selectedPaint is set up in the constructor; the normalPaint created here is replaced there
     * by the caller's stroke paint, which reset restores.
     */
    private Paint selectedPaint = AndroidGraphicFactory.INSTANCE.createPaint(),
            normalPaint = AndroidGraphicFactory.INSTANCE.createPaint();
    // Extended attributes
    private String contractor, dateStarted, completeDate, cost;
    private String consultant, office, fundSource;
    private String batch, userGroup, length;
    /**
     * Stays 0 unless setPercentComplete is called, and is shown only for features outside the
     * Tasks layer.
     */
    private int percentComplete;

    public RSLine(Paint paintStroke, GraphicFactory graphicFactory, String title, String layer) {
        super(paintStroke, graphicFactory);
        Title = title;
        // Set the color to green
        selectedPaint.setColor(Color.GREEN);
        selectedPaint.setStrokeWidth(7);
        selectedPaint.setStyle(Style.STROKE);
        normalPaint = paintStroke;
        // The layer picks the billboard layout in setAsSelected and must not be null, since equals
        // is called on it.
        Layer = layer;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // Hidden lines ignore taps and return false; returning true marks the tap as handled.
        if (isVisible()) {
            if (WasRouteTapped(tapLatLong)) {
                setAsSelected();
                return true;
            }
        }
        return false;
    }

    public void setAsSelected() {
        // Selecting the current feature again does nothing, so the billboard is not refilled. The
        // shared field must hold only RSLine or RSPoint, because any other non-null value is cast
        // to RSPoint.
        if (MainActivity.selectedFeature != this) {
            if (MainActivity.selectedFeature != null) {
                // Reset the last selected feature
                if (MainActivity.selectedFeature instanceof RSLine) {
                    ((RSLine) MainActivity.selectedFeature).reset();

                } else
                    ((RSPoint) MainActivity.selectedFeature).reset();
            }
            setPaintStroke(selectedPaint);
            this.requestRedraw();
            MainActivity.selectedFeature = this;
            // Only the exact string "Tasks" gets the short layout with length, batch and user
            // group; every other layer, including other letter cases, shows all the project
            // fields.
            if (this.Layer.equals("Tasks")) {
                MainActivity.billboard.setAsTask(this.length, this.batch, this.userGroup);
                MainActivity.billboard.setName(Title);
            } else {
                MainActivity.billboard.setAsProject();
                MainActivity.billboard.setName(Title);
                MainActivity.billboard.setConsultant(consultant);
                MainActivity.billboard.setFundSource(fundSource);
                MainActivity.billboard.setOffice(office);
                MainActivity.billboard.setContractor(contractor);
                MainActivity.billboard.setCost(cost);
                MainActivity.billboard.setDateStarted(dateStarted);
                MainActivity.billboard.setCompletionDate(completeDate);
                MainActivity.billboard.setPercentComplete(percentComplete);
            }

            // The panel is shown in both cases, and onLongPress does not hide it again.
            MainActivity.billboard.setVisibility(View.VISIBLE);
        }
    }

    // A segment counts as tapped when the detour through the tap point is within the buffer
    private boolean WasRouteTapped(LatLong tapLatLong) {
        // Example: a segment of length 10, with the tap 6 from one end and 5 from the other, gives
        // a detour of 11 - 10 = 1, which a buffer of 1.5 accepts. A line with fewer than two
        // points never reaches the comparison and returns false.
        LatLong prevpoint = null;
        for (LatLong point : this.getLatLongs()) {
            if (prevpoint != null) {
                double routelength = point.distance(prevpoint);
                double a = point.distance(tapLatLong);
                double b = prevpoint.distance(tapLatLong);
                double c = a + b;
                // The tolerance is 5% of the visible latitude span, so it shrinks as the map zooms
                // in; a span of 30 gives 1.5.
                double Buffer = (MainActivity.oMap.getBoundingBox().getLatitudeSpan() * .05);
                if ((c - routelength) <= Buffer)
                    return true;
            }
            prevpoint = point;
        }
        return false;
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // The press position is not checked, so any long press clears the selection, and true is
        // returned even when nothing was selected.
        if (MainActivity.selectedFeature != null) {
            // Reset the last selected feature
            if (MainActivity.selectedFeature instanceof RSLine) {
                ((RSLine) MainActivity.selectedFeature).reset();
                ((RSLine) MainActivity.selectedFeature).requestRedraw();
                MainActivity.selectedFeature = null;
            } else {
                ((RSPoint) MainActivity.selectedFeature).reset();
                ((RSPoint) MainActivity.selectedFeature).requestRedraw();
                MainActivity.selectedFeature = null;
            }
        }
        return true;
    }

    /**
     * Only the stroke is swapped back, because a polyline has no separate fill paint here.
     */
    public void reset() {
        setPaintStroke(normalPaint);
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Gives meters from the line's first vertex, not from the nearest point on the line; the line
     * needs at least one point or get(0) throws.
     */
    public double getDistance(Location GPSloc) {
        Location loc = new Location("");
        loc.setLatitude(this.getLatLongs().get(0).latitude);
        loc.setLongitude(this.getLatLongs().get(0).longitude);
        return loc.distanceTo(GPSloc);
    }

    public String getContractor() {
        return contractor;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    public String getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(String dateStarted) {
        this.dateStarted = dateStarted;
    }

    public String getCompleteDate() {
        return completeDate;
    }

    public void setCompleteDate(String completeDate) {
        this.completeDate = completeDate;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getConsultant() {
        return consultant;
    }

    public void setConsultant(String consultant) {
        this.consultant = consultant;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public String getFundSource() {
        return fundSource;
    }

    public void setFundSource(String fundSource) {
        this.fundSource = fundSource;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }
}
