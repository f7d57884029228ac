/*
 * Tracks one survey run: accumulated offline time and time taken, voice file names in three lists,
 * upload files keyed by name, and PCR files keyed by file name with a status. An upload entry
 * holds the time it was added; a nonzero value means pending, and 0 means confirmed. PCR files
 * step from FILE_NOT_UPLOADED to FILE_UPLOADED to FILE_STATUS_UPDATED through the mark methods,
 * and the list getters filter by that status. The @JsonIgnore getters are derived values, and
 * unknown JSON keys are ignored on reading.
 */
package com.elsario.zoomrx.type;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SurveyRunTimeDetails {

    private int surveyOfflineTime;

    private long timeTaken;

    /**
     * Each add method recreates a list it finds null, and the counts treat a null list as empty.
     */
    private List<String> voiceResponses = new ArrayList<>();
    private List<String> voicePaused = new ArrayList<>();
    private List<String> voiceTrashed = new ArrayList<>();

    /**
     * Maps a file name to the time in ms it was added; the value 0 marks its upload as confirmed.
     */
    private final ConcurrentHashMap<String,Long> filesUploadStatusList = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String,PcrFile> pcrFiles = new ConcurrentHashMap<>();

    /**
     * Names stay unique because duplicates are dropped; the check is a linear contains over the
     * list.
     */
    public void addVoiceResponse(String fileName){
        if(voiceResponses == null){
            voiceResponses = new ArrayList<>();
            voiceResponses.add(fileName);
            return;
        }
        if (!voiceResponses.contains(fileName)){
            voiceResponses.add(fileName);
        }
    }

    public void removeVoiceResponse(String fileName){
        if(voiceResponses != null){
            voiceResponses.remove(fileName);
        }
    }

    @JsonIgnore
    public int getVoiceResponseCount(){
        return voiceResponses == null ? 0 : voiceResponses.size();
    }

    public void addVoicePaused(String fileName){
        if(voicePaused == null){
            voicePaused = new ArrayList<>();
            voicePaused.add(fileName);
            return;
        }
        if (!voicePaused.contains(fileName)){
            voicePaused.add(fileName);
        }
    }

    @JsonIgnore
    public int getVoicePausedCount(){
        if(voicePaused == null)return 0;
        // This getter mutates state: paused names no longer in voiceResponses are pruned. Example:
        // paused [a,b] and responses [a] leave paused as [a] and return 1. A null voiceResponses
        // clears every paused name.
        voicePaused.retainAll(voiceResponses == null ? new ArrayList<>() : voiceResponses);
        return voicePaused.size();
    }

    public void addVoiceTrashed(String fileName){
        if(voiceTrashed == null){
            voiceTrashed = new ArrayList<>();
            voiceTrashed.add(fileName);
            return;
        }
        if (!voiceTrashed.contains(fileName)){
            voiceTrashed.add(fileName);
        }
    }

    @JsonIgnore
    public int getVoiceTrashedCount(){
        if(voiceTrashed == null)return 0;
        // Same pruning as the paused count: trashed names not present in voiceResponses are
        // removed before counting.
        voiceTrashed.retainAll(voiceResponses == null ? new ArrayList<>() : voiceResponses);
        return voiceTrashed.size();
    }

    //FILE UPLOAD STATUS HANDLING
    public void addUploadFile(String fileName){
        // Re-adding a name overwrites its time, so even a confirmed file becomes pending again
        // under the new time.
        this.filesUploadStatusList.put(fileName,System.currentTimeMillis());
    }

    @JsonIgnore
    public ArrayList<String> getUploadFileList(){
        ArrayList<String> list = new ArrayList<>();
        // Returns only pending names, those with a nonzero time, in the map's iteration order
        // rather than insertion order.
        for(Map.Entry<String,Long> entry : filesUploadStatusList.entrySet()){
            if(entry.getValue() != 0){
                list.add(entry.getKey());
            }
        }
        return list;
    }

    public void updateUploadFileStatusAsSuccess(ConcurrentHashMap<String,Long> uploadedFiles){
        for(Map.Entry<String,Long> entry : uploadedFiles.entrySet()){
            if(filesUploadStatusList.containsKey(entry.getKey())){
                Long uploadedTime = filesUploadStatusList.get(entry.getKey());
                // The time must still match the snapshot, and replace swaps it atomically.
                // Example: f is added at 1000 and {f:1000} is passed here; if f was re-added at
                // 2000 in between, 2000 does not equal 1000, so f stays pending.
                if(uploadedTime != null && uploadedTime.equals(entry.getValue())){
                    filesUploadStatusList.replace(entry.getKey(), uploadedTime, 0L);
                }
            }
        }
    }

    public void removeUploadFileFromList(String fileName){
        filesUploadStatusList.remove(fileName);
    }

    @JsonIgnore
    public String[] getUploadFileListForSurveySubmit(){
        // Includes both pending and confirmed names.
        String[] list = new String[filesUploadStatusList.size()];
        int index = 0;
        for(Map.Entry<String,Long> entry : filesUploadStatusList.entrySet()){
            list[index] = entry.getKey();
            index++;
        }
        return list;
    }

    //PCR FILE UPLOAD STATUS HANDLING
    public void addPcrFileToUploadList(PcrFile pcrFile){
        // ConcurrentHashMap rejects a null key, so pcrFile.fileName must be set; adding the same
        // name again replaces the earlier entry.
        this.pcrFiles.put(pcrFile.fileName,pcrFile);
    }
    public void removePcrFileFromUploadList(String fileName){
        this.pcrFiles.remove(fileName);
    }

    public void markPcrFileUploadSuccess(String fileName){
        PcrFile pcrFile = this.pcrFiles.get(fileName);
        if(pcrFile != null){
            // This changes the stored object in place, and put stores that same instance again.
            pcrFile.status = PcrFile.FILE_UPLOADED;
            this.pcrFiles.put(fileName,pcrFile);
        }
    }

    public void markPcrFileStatusUpdateSuccess(String fileName){
        PcrFile pcrFile = this.pcrFiles.get(fileName);
        if(pcrFile != null){
            pcrFile.status = PcrFile.FILE_STATUS_UPDATED;
            this.pcrFiles.put(fileName,pcrFile);
        }
    }

    @JsonIgnore
    public ArrayList<PcrFile> getPcrUploadFileList(){
        ArrayList<PcrFile> pcrFileList = new ArrayList<>();
        for(Map.Entry<String,PcrFile> entry:this.pcrFiles.entrySet()){
            // Only files still at FILE_NOT_UPLOADED are returned; uploaded ones wait in the list
            // below.
            if(entry.getValue().status == PcrFile.FILE_NOT_UPLOADED){
                pcrFileList.add(entry.getValue());
            }
        }
        return pcrFileList;
    }

    @JsonIgnore
    public ArrayList<PcrFile> getPcrUpdateStatePendingFileList(){
        ArrayList<PcrFile> pcrFileList = new ArrayList<>();
        for(Map.Entry<String,PcrFile> entry:this.pcrFiles.entrySet()){
            if(entry.getValue().status == PcrFile.FILE_UPLOADED){
                pcrFileList.add(entry.getValue());
            }
        }
        return pcrFileList;
    }

    @JsonIgnore
    public boolean isAnyPendingPcrFilesToUpload(){
        for(Map.Entry<String,PcrFile> entry:this.pcrFiles.entrySet()){
            // Any file not yet at FILE_STATUS_UPDATED counts as pending, including ones uploaded
            // but not yet status-updated; an empty map gives false.
            if(entry.getValue().status != PcrFile.FILE_STATUS_UPDATED){
                return true;
            }
        }
        return false;
    }

    public void addSurveyOfflineTime(int time){
        // Callers pass increments, not totals; both timers only accumulate.
        surveyOfflineTime += time;
    }

    public void addTimeTaken(long time){
        timeTaken += time;
    }

    /**
     * Returns the live map, not a copy, so caller changes affect this object.
     */
    public ConcurrentHashMap<String, Long> getFilesUploadStatusList() {
        return filesUploadStatusList;
    }

    public ConcurrentHashMap<String, PcrFile> getPcrFiles() {
        return pcrFiles;
    }

    public int getSurveyOfflineTime() {
        return surveyOfflineTime;
    }

    public long getTimeTaken() {
        return timeTaken;
    }


    public List<String> getVoiceResponses() {
        return voiceResponses;
    }

    public static class PcrFile {

        /**
         * Status values in the order a PCR file moves through them.
         */
        public static final int FILE_NOT_UPLOADED = 0x0;
        public static final int FILE_UPLOADED = 0x1;
        public static final int FILE_STATUS_UPDATED = 0x2;

        /**
         * voice and image are left out of the JSON when null.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String voice;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public String image;
        public String fileName;
        public int status;
        public float duration;
        public String wave_id;
        public String survey_id;
        public String users_wave_id;
    }
}
