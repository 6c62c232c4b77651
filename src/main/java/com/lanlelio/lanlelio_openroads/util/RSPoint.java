/*
 * Draws a project or task site as a fixed-pixel circle that is selected when a tap falls within a
 * zoom-scaled distance of its center, turning it solid green and filling the shared billboard from
 * its attributes. It works like RSLine: both treat the static MainActivity.selectedFeature as the
 * one current selection, reset whichever feature held it before, and clear it on a long press.
 * Attributes must be set before selection, since they are copied into the billboard only when
 * setAsSelected runs.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;

public class RSPoint extends FixedPixelCircle {
    /**
     * The normalPaint created here is replaced in the constructor by the caller's stroke paint.
     */
    private Paint selectedPaint = AndroidGraphicFactory.INSTANCE.createPaint(),
            normalPaint = AndroidGraphicFactory.INSTANCE.createPaint();
    private String Title, Layer;
    // Extended attributes
    private String contractor, dateStarted, completeDate, cost;
    private String consultant, office, fundSource;
    private String batch, userGroup, length;
    private int percentComplete;

    public RSPoint(LatLong latLong, float radius, Paint paintFill, Paint paintStroke, String title, String layer) {
        super(latLong, radius, paintFill, paintStroke);
        Title = title;
        // Set the color to green
        selectedPaint.setColor(Color.GREEN);
        selectedPaint.setStrokeWidth(7);
        // FILL style because selectedPaint is used as both stroke and fill, so the whole circle
        // turns green.
        selectedPaint.setStyle(Style.FILL);
        // reset applies this stroke paint to both stroke and fill, so after deselection the fill
        // uses the stroke paint rather than the paintFill passed in.
        normalPaint = paintStroke;
        Layer = layer;
    }

    @Override
    public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
        if (isVisible()) {
            // Example: with a visible latitude span of 0.2 the tap must lie within 0.01 of the
            // center; the circle's pixel radius plays no part in the test.
            double Buffer = (MainActivity.oMap.getBoundingBox().getLatitudeSpan() * .05);
            if ((tapLatLong.distance(this.getPosition())) <= Buffer) {
                setAsSelected();
                return true;
            } else
                return false;
        } else
            return false;
    }

    public void setAsSelected() {
        // Selecting the current feature again is a no-op. Any non-null shared selection that is
        // not an RSPoint is cast to RSLine, so the field must hold only these two types.
        if (MainActivity.selectedFeature != this) {
            if (MainActivity.selectedFeature != null) {
                // Reset the last selected feature
                if (MainActivity.selectedFeature instanceof RSPoint) {
                    ((RSPoint) MainActivity.selectedFeature).reset();
                } else
                    ((RSLine) MainActivity.selectedFeature).reset();
            }
            setPaintStroke(selectedPaint);
            setPaintFill(selectedPaint);
            this.requestRedraw();
            MainActivity.selectedFeature = this;
            // Layer must not be null; only the exact string "Tasks" chooses the task layout, and
            // any other value shows the full project fields.
            if (this.Layer.equals("Tasks")) {
                MainActivity.billboard.setAsTask(this.length, this.batch, this.userGroup);
                MainActivity.billboard.setName(Title);
            } else {
                MainActivity.billboard.setAsProject();
                MainActivity.billboard.setName(Title);
                MainActivity.billboard.setConsultant(this.consultant);
                MainActivity.billboard.setFundSource(this.fundSource);
                MainActivity.billboard.setOffice(this.office);
                MainActivity.billboard.setContractor(this.contractor);
                MainActivity.billboard.setCost(this.cost);
                MainActivity.billboard.setDateStarted(this.dateStarted);
                MainActivity.billboard.setCompletionDate(this.completeDate);
                MainActivity.billboard.setPercentComplete(this.percentComplete);
            }
            MainActivity.billboard.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
        // The press position is not checked, so any long press clears the selection and is
        // consumed even when nothing is selected.
        if (MainActivity.selectedFeature != null) {
            if (MainActivity.selectedFeature instanceof RSPoint) {
                // Reset the last selected feature
                ((RSPoint) MainActivity.selectedFeature).reset();
                ((RSPoint) MainActivity.selectedFeature).requestRedraw();
                MainActivity.selectedFeature = null;
            } else {
                ((RSLine) MainActivity.selectedFeature).reset();
                ((RSLine) MainActivity.selectedFeature).requestRedraw();
                MainActivity.selectedFeature = null;
            }
        }
        return true;
    }

    /**
     * Both stroke and fill are set back to the constructor's stroke paint, which removes the solid
     * green highlight.
     */
    public void reset() {
        setPaintStroke(normalPaint);
        setPaintFill(normalPaint);
    }

    public String getTitle() {
        return Title;
    }

    /**
     * Returns meters, via Location.distanceTo, from the circle's center to the given fix.
     */
    public double getDistance(Location GPSloc) {
        Location loc = new Location("");
        loc.setLatitude(this.getPosition().latitude);
        loc.setLongitude(this.getPosition().longitude);
        return loc.distanceTo(GPSloc);
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    /**
     * Defaults to 0 and is shown only for features outside the Tasks layer.
     */
    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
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
