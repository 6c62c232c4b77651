/*
 * Static helpers built on the mp4parser library for dash-cam clips. main joins several MP4 clips
 * into one file in Config.getMovieFolder() and merges their KML tracks into a matching .kml file.
 * trimVideo cuts one clip between two times in seconds, moving the cut points to sync samples, and
 * keeps the KML placemarks whose ids fall in that range. Each file written is passed to
 * MainActivity's scanMedia through the static MainActivity.Context. main also records its output
 * in MainActivity.lastSaved.
 */
package com.lanlelio.lanlelio_openroads.util;

import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.google.android.gms.maps.model.LatLng;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.lanlelio.lanlelio_openroads.io.KMLFile;
import com.lanlelio.lanlelio_openroads.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

public class MergeVideos {

    /**
     * A clip that does not exist, or whose parse throws NullPointerException, leaves a null slot
     * that the later loop skips. All audio tracks are appended in list order into one track, and
     * all video tracks into another. IOException from parsing or writing reaches the caller before
     * any KML is merged.
     */
    public static void main(List<File> videosToConvert, List<File> kmlFilesToConvert) throws IOException {
        Log.i("video:kml", videosToConvert.size() + ":" + kmlFilesToConvert.size());
        Movie[] inMovies = new Movie[videosToConvert.size()];
        for (int i = 0; i<videosToConvert.size(); i++){
            if (videosToConvert.get(i).getAbsoluteFile().exists()) {
                if (videosToConvert.get(i).getAbsolutePath() != null) {
                    Log.i("Merge Videos", "Video " + i + " = " + videosToConvert.get(i).getAbsolutePath());
                    try {
                        inMovies[i] = MovieCreator.build(videosToConvert.get(i).getAbsolutePath());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        for (Movie m : inMovies) {
            if (m!=null) {
                Log.i("Merge Videos", m + "Movie timescale = " + m.getTimescale() + "");
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the ISO handler types for audio and video. Tracks of
                    // any other type are dropped.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }
        }

        Movie result = new Movie();

        // A track is added only when at least one input supplied one. With no readable clips, the
        // output has no tracks.
        if (audioTracks.size() > 0) {
            result.addTrack(new AppendTrack(audioTracks
                    .toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
            result.addTrack(new AppendTrack(videoTracks
                    .toArray(new Track[videoTracks.size()])));
        }

        Container out = new DefaultMp4Builder().build(result);

        // The output is named by the current epoch milliseconds, for example dashCam_<millis>.mp4.
        String filename = "dashCam_" + System.currentTimeMillis() + ".mp4";

        // Mode "rw" creates the file if it does not exist.
        FileChannel fc = new RandomAccessFile(String.format(Config.getMovieFolder() + File.separator + filename), "rw").getChannel();
        try {
            out.writeContainer(fc);
        } finally {
            fc.close();
        }

        // The merged KML goes next to the movie, named after it with .kml added, as in
        // dashCam_<millis>.mp4.kml.
        mergeKML(kmlFilesToConvert, Config.getMovieFolder() + File.separator + filename);

        ((MainActivity) MainActivity.Context).scanMedia(Config.getMovieFolder() + File.separator + filename);

        MainActivity.lastSaved = Config.getMovieFolder() + File.separator + filename;
    }

    /**
     * start and end are in seconds, the same unit currentTime builds up below. The result is
     * written next to the source as fileName.mp4, replacing any file of that name.
     */
    public static void trimVideo(double start, double end, File video, String fileName){

        double startTime = start;
        double endTime = end;

        Log.d("MergeVideos", "Trimming Video");
        Log.d("MergeVideos", "start Time" + startTime);
        Log.d("MergeVideos", "end time" + endTime);

        try {
            Movie movie = MovieCreator.build(new com.googlecode.mp4parser.FileDataSourceImpl(new FileInputStream(video).getChannel()));
            List<Track> tracks = movie.getTracks();
            movie.setTracks(new LinkedList<Track>());

            // Here we try to find a track that has sync samples. Since we can only start decoding
            // at such a sample we SHOULD make sure that the start of the new fragment is exactly
            // such a frame
            boolean timeCorrected = false;
            // Only one track may have sync samples. A second one throws a RuntimeException that is
            // not caught here.
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    if (timeCorrected) {
                        // This exception here could be a false positive in case we have multiple tracks
                        // with sync samples at exactly the same positions. E.g. a single movie containing
                        // multiple qualities of the same video (Microsoft Smooth Streaming file)

                        throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
                    }
                    // start moves back to the sync sample at or before it, and end moves forward
                    // to the first sync sample after it. With sync samples at 0, 2 and 4 s, start
                    // 3.1 becomes 2 and end 3.1 becomes 4.
                    startTime = correctTimeToSyncSample(track, startTime, false);
                    endTime = correctTimeToSyncSample(track, endTime, true);
                    timeCorrected = true;
                }
            }

            // For each track, startSample ends as the last sample starting at or before startTime,
            // and endSample as the last starting at or before endTime. With delta 1000 and
            // timescale 30000, each sample lasts 1/30 s, so startTime 2.0 gives a startSample near
            // 60.
            for (Track track : tracks) {
                long currentSample = 0;
                double currentTime = 0;
                long startSample = -1;
                long endSample = -1;

                for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
                    TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
                    for (int j = 0; j < entry.getCount(); j++) {
                        // entry.getDelta() is the amount of time the current sample covers.

                        if (currentTime <= startTime) {
                            // current sample is still before the new starttime
                            startSample = currentSample;
                        }
                        if (currentTime <= endTime) {
                            // current sample is after the new start time and still before the new endtime
                            endSample = currentSample;
                        } else {
                            // current sample is after the end of the cropped video
                            break;
                        }
                        // Converts the sample's delta from timescale units to seconds.
                        currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
                        currentSample++;
                    }
                }
                movie.addTrack(new CroppedTrack(track, startSample, endSample));
            }

            long buildStart = System.currentTimeMillis();
            Container out = new DefaultMp4Builder().build(movie);
            long buildEnd = System.currentTimeMillis();

            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date());
            String filename = video.getParent() + File.separator + fileName + ".mp4";
            Log.d("MergeVideos", filename);

            FileOutputStream fos = new FileOutputStream(filename);
            FileChannel fc = fos.getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                fc.close();
                fos.close();
            }
            long writeEnd = System.currentTimeMillis();
            System.err.println("Building IsoFile took : " + (buildEnd - buildStart) + "ms");
            System.err.println("Writing IsoFile took  : " + (writeEnd - buildEnd) + "ms");
            System.err.println("Writing IsoFile speed : " + (new File(String.format("TMP4_APP_OUT-%f-%f", startTime, endTime)).length() / Math.max(1, writeEnd - buildEnd) / 1000) + "MB/s");

            // The source KML is the video path plus ".kml". It is trimmed with the caller's start
            // and end, not the times moved to sync samples. The new KML is named after the output
            // MP4.
            trimKML(new KMLFile(video.getAbsolutePath() + ".kml", false, true),start,end,filename);

            ((MainActivity)MainActivity.Context).scanMedia(filename);

        } catch (FileNotFoundException e) {
            // On these errors nothing after the failing step runs, including the KML trim and the
            // media scan.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * First records the decode time of each sync sample by walking every sample. Sync sample
     * numbers start at 1, and binarySearch needs getSyncSamples sorted ascending. It then scans
     * those times in order to snap cutHere.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
            TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
            for (int j = 0; j < entry.getCount(); j++) {
                if (Arrays.binarySearch(track.getSyncSamples(), currentSample+1) >= 0) {
                    // samples always start with 1 but we start with zero therefore +1
                    timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample+1)] = currentTime;
                }
                currentTime += (double)entry.getDelta() / (double)track.getTrackMetaData().getTimescale();
                currentSample++;

            }
        }
        // previous starts at 0, so a cutHere before the second sync time snaps back to 0 when next
        // is false.
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        // Reached when no sync time is after cutHere. Both directions then return the last sync
        // time, even if it is before cutHere.
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * Duration in the track's timescale units, not seconds. For example, 300 samples with delta
     * 1000 give 300000, which is 10 s at timescale 30000.
     */
    protected static long getDuration(Track track) {
        long duration = 0;
        for (TimeToSampleBox.Entry entry : track.getDecodingTimeEntries()) {
            duration += entry.getCount() * entry.getDelta();
        }
        return duration;
    }


    /**
     * Keeps placemarks whose numeric id lies from start to end inclusive, with the id compared
     * directly against those values. Placemarks with no id are skipped, and a non-numeric id
     * throws NumberFormatException. The first kept placemark opens the new file, and the rest are
     * added after it.
     */
    public static void trimKML(KMLFile kml, double start, double end, String filepath){
        ArrayList<Element> placemarks = kml.getPlacemarks();
        ArrayList<Element> newPlacemarks = new ArrayList<>();

        for (Element placemark : placemarks){
            String sId = placemark.getAttribute("id");
            if (!"".equals(sId)) {
                int id = Integer.parseInt(sId);

                if (id >= start && id <= end) {
                    newPlacemarks.add(placemark);
                }
            }
        }

        //create a trimmed KML file
        KMLFile kmlFile = new KMLFile(filepath + ".kml");

        boolean first = true;
        for (Element placemark : newPlacemarks){
            if (first) {
                kmlFile.writeStartPlaceMark(placemark);
                first = false;
            } else {
                kmlFile.addPlaceMark(placemark);
            }
        }

        try {
            kmlFile.writeNewEndPlaceMark();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        kmlFile.closeNewFile();

        ((MainActivity)MainActivity.Context).scanMedia(kmlFile.getFilePath());

    }


    /**
     * Joins the placemarks of every KML in list order, using the first file's start point. Ids
     * from later files are shifted so they continue the numbering. A file whose placemarks are
     * null uses no lastId slot.
     */
    public static void mergeKML(List<File> listKML, String filepath){

        LatLng start = null;
        boolean first = true;
        int prevID = 0;
        int[] lastId = new int[listKML.size()];     //array to store max ID from each kml parsed
        int i = 0;                                  //kml index
        ArrayList<Element> newPlacemarks = new ArrayList<>();

        for (File kmlFile : listKML) {
            KMLFile kml = new KMLFile(kmlFile.getAbsolutePath(), false, false);
            if (first){
                start = kml.getStartPoint();
                first = false;
            }

            if (kml.getPlacemarks() != null) {
                newPlacemarks.addAll(kml.getPlacemarks());

                if (newPlacemarks.size() > 0) {
                    // Running offset: the id of the last placemark collected so far, plus the
                    // previous offset. For file A with ids 1..10 and file B with ids 1..5, lastId
                    // becomes [10, 15]. The last placemark's id must be numeric.
                    lastId[i] = Integer.parseInt(newPlacemarks.get(newPlacemarks.size()-1).getAttribute("id")) + prevID;
                } else {
                    lastId[i] = 0;
                }
                prevID = lastId[i];
                i++;
            }
        }

        //create the merged KML file
        KMLFile kmlFile = new KMLFile(filepath + ".kml");

        //Write combined kml to one file and update ids
        kmlFile.writeStartPlaceMark(start);
        //lastId[i] holds last ID from 1st file, so newID must be added to i + 1 iteration
        i = 0;
        // Counts placemarks that have an id. Renumbering starts once lastId[0] of them have been
        // written, which marks the end of the first file when its ids run from 1 to its count.
        int placemarkCount = 0;
        prevID = 0;
        for (Element placemark : newPlacemarks){
            if (!placemark.getAttribute("id").equals("")) {
                Log.i("placemark id", placemark.getAttribute("id"));
                //if this video is from a later kml, this should be i++
                if (i + 1 < lastId.length && prevID + 1 > lastId[i + 1])
                    i++;
                // Tracing the A/B example: A's ten placemarks keep ids 1..10. For B, prevID+1
                // never exceeds lastId[1]=15, so i stays 0 and B's ids 1..5 become 11..15.
                if (placemarkCount >= lastId[0])
                    placemark.setAttribute("id", Integer.toString(Integer.parseInt(placemark.getAttribute("id")) + lastId[i]));
                Log.i("Last id", Integer.toString(lastId[i]));
                prevID = Integer.parseInt(placemark.getAttribute("id"));
                Log.i("new placemark id",placemark.getAttribute("id"));
                kmlFile.addPlaceMark(placemark);
                placemarkCount++;
            }
        }

        try {
            kmlFile.writeNewEndPlaceMark();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        kmlFile.closeNewFile();

        ((MainActivity) MainActivity.Context).scanMedia(kmlFile.getFilePath());
    }
}
