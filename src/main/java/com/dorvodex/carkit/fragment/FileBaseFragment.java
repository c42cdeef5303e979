/*
 * Builds FileBean lists from a device's file-list string and shows or dismisses a wait dialog for
 * the list screens built on it. parData, parLaunchData and parPicData each split the string into
 * records and build beans from the name before each record's first ';'. Each then sorts the beans
 * with FileBean's comparator and gives them section numbers keyed by date. All three draw numbers
 * from one static counter and one per-instance date map, so the numbers keep rising across calls
 * and across fragment instances. Subclasses call startProgressDialog before a load and
 * stopProgressDialog after it, and supply onBackKey, which the dialog calls when the back key is
 * released.
 */
package com.dorvodex.carkit.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.dorvodex.carkit.SynApplication;
import com.dorvodex.carkit.bean.FileBean;
import com.dorvodex.carkit.manager.UsbDeviceMgr;
import com.dorvodex.carkit.utils.WaitProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class FileBaseFragment extends Fragment {

    private static final String TAG = FileBaseFragment.class.getSimpleName();
    /**
     * 代码调试开关
     */
    private static final boolean CODE_BUG = false;

    private WaitProgressDialog mWaitProgressDialog;
    /**
     * Static, so the next section number is shared by every subclass instance and every parse
     * call; nothing resets it, so a new fragment's first section may be numbered above 1.
     */
    private static int section = 1;
    /**
     * Works like section but numbers the entries in AfterFiles in their own sequence.
     */
    private static int aftersection = 1;
    /**
     * Per instance, maps a date string to the section number it first received, so later beans
     * with that date reuse it.
     */
    private Map<String , Integer> sectionMap = new HashMap<String , Integer>();
    private Map<String , Integer> aftersectionMap = new HashMap<String , Integer>();
    /**
     * Entries whose name holds "ch1" go here instead of the returned list. parData never clears
     * it; DoubleRoadFragment clears it before each load.
     */
    List<FileBean> AfterFiles = new ArrayList<FileBean>();

    /**
     * 解析获取的文件数据，存储到文件列表中
     * @param fileData USB Mode 文件返回的数据
     */
    protected List<FileBean> parData(String fileData){
        // Gets the recognised entries other than ch1 ones, which go to AfterFiles instead.
        List<FileBean> filesList = new ArrayList<FileBean>();

        if (fileData == null || fileData.equals("")){
            return filesList;
        }

        String[] dataArray;

        // The record separator depends on the device type: "-" for cdv01 and ";-" otherwise; in
        // both cases a record's name ends at its first ';'.
        if (SynApplication.is_cdv01){
            dataArray = fileData.split("-");
        }
        else{
            dataArray = fileData.split(";-");
        }

        // 获取视频的开始时间和结束时间，自己做格式化，自己去处理（时长、段标题的显示等）
        for (int i = 0; i < dataArray.length; i++){
            // Empty elements, from a leading or doubled separator, are skipped.
            if (dataArray[i] == null || dataArray[i].equals("")){

            }
            else{
                    // A non-empty record with no ';' makes indexOf return -1, and this substring
                    // then throws StringIndexOutOfBoundsException.
                    String filenamesubstr = dataArray[i].substring(0,dataArray[i].indexOf(";"));
                    // ch1 is tested first, so a name holding both ch1 and ch0 goes to AfterFiles.
                    if (filenamesubstr.indexOf("ch1") != -1){
                            // Takes the text between the first and last '_' and reads it as a
                            // 14-digit yyyyMMddHHmmss stamp; if it is shorter than 14 characters,
                            // a substring below throws.
                            String timeSet = filenamesubstr.substring(filenamesubstr.indexOf("_") + 1 , filenamesubstr.lastIndexOf("_"));
                            String timeIndex = filenamesubstr.substring(filenamesubstr.lastIndexOf("_") + 1 , filenamesubstr.lastIndexOf("."));
                            // getVideoTotalTime returns milliseconds, and integer division cuts
                            // them to whole seconds.
                            int duration = getVideoTotalTime(filenamesubstr) / 1000;
                            String yearstr = timeSet.substring(0,4);
                            String monthstr = timeSet.substring(4,6);
                            String daystr = timeSet.substring(6,8);
                            String hourstr = timeSet.substring(8,10);
                            String minutestr = timeSet.substring(10,12);
                            String secondstr = timeSet.substring(12,14);
                            String date = yearstr + "-" + monthstr + "-" + daystr;
                            String time = hourstr + ":" + minutestr + ":" + secondstr;
                            // Unlike the other branches, this title has no spaces around '/'.
                            String timeTitle = date + "/" + time + ".mp4";
                            AfterFiles.add(new FileBean(filenamesubstr, "", duration, date, time , 0 , 0 , timeTitle));
                    }
                    else if (filenamesubstr.contains("ch0")){
                        // Only ch0 names with a '_' after the first character and no "JPG" are
                        // kept; other ch0 names are dropped without notice.
                        if (filenamesubstr.indexOf("_") > 0 && filenamesubstr.contains("_") && !filenamesubstr.contains("JPG")){
                            String timeSet = filenamesubstr.substring(filenamesubstr.indexOf("_") + 1 , filenamesubstr.lastIndexOf("_"));
                            String timeIndex = filenamesubstr.substring(filenamesubstr.lastIndexOf("_") + 1 , filenamesubstr.lastIndexOf("."));
                            int duration = getVideoTotalTime(filenamesubstr) / 1000;
                            String yearstr = timeSet.substring(0,4);
                            String monthstr = timeSet.substring(4,6);
                            String daystr = timeSet.substring(6,8);
                            String hourstr = timeSet.substring(8,10);
                            String minutestr = timeSet.substring(10,12);
                            String secondstr = timeSet.substring(12,14);
                            String date = yearstr + "-" + monthstr + "-" + daystr;
                            String time = hourstr + ":" + minutestr + ":" + secondstr;
                            String timeTitle = date + " / " + time  + ".mp4";
                            filesList.add(new FileBean(filenamesubstr, "", duration, date, time , 0 , 0 , timeTitle));
                        }
                    }
                    else if (filenamesubstr.contains("FILE")){
                        // Date and time come from fixed offsets: two-digit groups at 4-5, 6-7 and
                        // 8-9 are joined with '-', and groups at 11-12, 13-14 and 15-16 with ':',
                        // so character 10 is skipped; duration is fixed at 60.
                        String date = filenamesubstr.substring(4,6) + "-" + filenamesubstr.substring(6,8) + "-" + filenamesubstr.substring(8,10);
                        String time = filenamesubstr.substring(11,13) + ":" + filenamesubstr.substring(13,15) + ":" + filenamesubstr.substring(15,17);
                        String timeTitle = date + " / " + time  + ".mp4";
                        filesList.add(new FileBean(filenamesubstr, "", 60, date, time , 0 , 0 , timeTitle));
                    }
                    else if (filenamesubstr.contains("EMER")){
                        String date = filenamesubstr.substring(4,6) + "-" + filenamesubstr.substring(6,8) + "-" + filenamesubstr.substring(8,10);
                        String time = filenamesubstr.substring(11,13) + ":" + filenamesubstr.substring(13,15) + ":" + filenamesubstr.substring(15,17);
                        String timeTitle = date + " / " + time  + ".mp4";
                        filesList.add(new FileBean(filenamesubstr, "", 60, date, time , 0 , 0 , timeTitle));
                    }
                    else if (filenamesubstr.contains("IMG")){
                        // Same layout as the FILE case, one place further left: date from
                        // characters 3-8, time from 10-15, with character 9 skipped.
                        String date = filenamesubstr.substring(3,5) + "-" + filenamesubstr.substring(5,7) + "-" + filenamesubstr.substring(7,9);
                        String time = filenamesubstr.substring(10,12) + ":" + filenamesubstr.substring(12,14) + ":" + filenamesubstr.substring(14,16);
                        String timeTitle = date + " / " + time  + ".JPG";
                        filesList.add(new FileBean(filenamesubstr, "", 60, date, time , 0 , 0 , timeTitle));
                    }
            }
        }
        // Records that match none of the name tests never reach this list. Sections follow the
        // comparator's order, and the first bean with a new date takes the next number. Example:
        // with section at 1 and sorted dates D1, D1, D2, the beans get sections 1, 1 and 2, and
        // section ends at 3.
        Collections.sort(filesList, new FileBean());

        ListIterator<FileBean> listIterator = filesList.listIterator();

        while (listIterator.hasNext())
        {
            FileBean fileBean = listIterator.next();
            String date = fileBean.getDate();

            // A date already in the map keeps the number it was given, even in an earlier call.
            if (!sectionMap.containsKey(date)) {
                fileBean.setSection(section);
                sectionMap.put(date, section);
                section = section + 1 ;
            }
            else
            {
                fileBean.setSection(sectionMap.get(date));
            }

        }
        // All of AfterFiles, including entries from earlier calls, is re-sorted and walked again;
        // dates already in aftersectionMap keep their numbers.
        Collections.sort(AfterFiles, new FileBean());

        ListIterator<FileBean> afterIterator = AfterFiles.listIterator();
        while (afterIterator.hasNext()){
            FileBean fileBean = afterIterator.next();

            String date = fileBean.getDate();

            if (!aftersectionMap.containsKey(date)) {
                fileBean.setSection(aftersection);
                aftersectionMap.put(date, aftersection);
                aftersection = aftersection + 1;
            }
            else
            {
                fileBean.setSection(aftersectionMap.get(date));
            }
        }

        return filesList;
    }

    /**
     * Returns the field itself rather than a copy, so callers see entries added by later parData
     * calls.
     */
    public List<FileBean> getAfterFileList(){
        return AfterFiles;
    }

    /**
     * Builds one bean per record, using the name as its title and passing empty date and time
     * arguments. Records are always split on "-", whatever the device type.
     */
    protected List<FileBean> parLaunchData(String fileData){
        List<FileBean> filesList = new ArrayList<FileBean>();

        if (fileData == null || fileData.equals("")){
            return filesList;
        }

        String[] dataArray;

        if (fileData.equals("")){

        }
        else{
            dataArray = fileData.split("-");
            for (int i = 0; i < dataArray.length; i++){
                if (dataArray[i] == null || dataArray[i].equals("")){

                }
                else{
                    // Same rule as in parData: each non-empty record needs a ';'.
                    String filenamesubstr = dataArray[i].substring(0,dataArray[i].indexOf(";"));
                    filesList.add(new FileBean(filenamesubstr, "", 0, "", "" , 0 , UsbDeviceMgr.TYPE_LAUNCH , filenamesubstr));
                }
            }
        }

        Collections.sort(filesList, new FileBean());

        ListIterator<FileBean> listIterator = filesList.listIterator();

        while (listIterator.hasNext())
        {
            FileBean fileBean = listIterator.next();
            String date = fileBean.getDate();

            if (!sectionMap.containsKey(date)) {
                fileBean.setSection(section);
                sectionMap.put(date, section);
                section = section + 1 ;
            }
            else
            {
                fileBean.setSection(sectionMap.get(date));
            }
        }
        return filesList;
    }

    /**
     * Returns ArrayList because PicFragment stores the result in an ArrayList field and passes
     * that field to Bundle.putSerializable.
     */
    protected ArrayList<FileBean> parPicData(String fileData){
        ArrayList<FileBean> filesList = new ArrayList<FileBean>();
        // Null or empty input skips parsing, so an empty list is sorted and returned.
        if (fileData == null || fileData.equals("")){

        }
        else{
            String[] dataArray;
            if (SynApplication.is_cdv01){
                dataArray = fileData.split("-");
            }
            else{
                dataArray = fileData.split(";-");
            }
            for (int i = 0 ; i < dataArray.length ; i++){
                if (dataArray[i] != null && !dataArray[i].equals("")){
                    // The name must start with 8 date digits, then one character at index 8, then
                    // 6 time digits at 9-14. The formatted date and time go only into the title;
                    // the bean gets empty date and time arguments.
                    String filenamesubstr = dataArray[i].substring(0,dataArray[i].indexOf(";"));
                    String yearStr = filenamesubstr.substring(0,4);
                    String monthstr = filenamesubstr.substring(4,6);
                    String daystr = filenamesubstr.substring(6,8);
                    String hourstr = filenamesubstr.substring(9,11);
                    String minutestr = filenamesubstr.substring(11,13);
                    String secondstr = filenamesubstr.substring(13,15);
                    String date = yearStr  + "-" + monthstr + "-" + daystr;
                    String time = hourstr + ":" + minutestr + ":" + secondstr;
                    String timeTitle = date + " / " + time  + ".JPG";
                    filesList.add(new FileBean(filenamesubstr, "", 0, "", "" , 0 , UsbDeviceMgr.TYPE_PIC , timeTitle));
                }
            }
        }
        Collections.sort(filesList, new FileBean());
        ListIterator<FileBean> listIterator = filesList.listIterator();
        while (listIterator.hasNext()){
            FileBean fileBean = listIterator.next();
            String date = fileBean.getDate();
            if (!sectionMap.containsKey(date)) {
                fileBean.setSection(section);
                sectionMap.put(date, section);
                section = section + 1 ;
            }
            else
            {
                fileBean.setSection(sectionMap.get(date));
            }
        }
        return filesList;
    }

    /**
     * 回退按键响应
     */
    public abstract void onBackKey();

    /**
     * 显示等待框
     */
    protected void startProgressDialog(Context context){
        // Only one dialog exists at a time; a call made while one is showing does nothing.
        if (mWaitProgressDialog == null){
            mWaitProgressDialog = WaitProgressDialog.createDialog(context);
            mWaitProgressDialog.setMessage("");
            mWaitProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acts only on key release, so one press calls onBackKey once; returning false
                    // leaves the event unconsumed for the dialog's own handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                        onBackKey();
                    }
                    return false;
                }
            });
            mWaitProgressDialog.show();
        }
    }

    /**
     * 关闭等待框
     */
    protected void stopProgressDialog(){
        if (mWaitProgressDialog != null){
            mWaitProgressDialog.dismiss();
            // Clearing the field lets the next startProgressDialog build a new dialog.
            mWaitProgressDialog = null;
        }
    }

    /**
     * Returns the milliseconds between the two stamps that follow the first '_' in the file name,
     * reading only their minute and second digits, so hours are ignored. Example: a start stamp
     * ending 5950 and an end stamp ending 0110. Since 10 < 50, the end second becomes 70 and the
     * end minute 0. Since 0 < 59, the end minute becomes 60. The result is (60-59)*60 + (70-50) =
     * 80 seconds, or 80000.
     */
    private int getVideoTotalTime(String path){
        String datastring = path.substring(path.lastIndexOf("/") + 1 ,path.length());
        // The '_' search starts at index 1, so a '_' in the first position is not taken as the
        // separator; the stamps run up to the first '.'.
        datastring = datastring.substring(datastring.indexOf('_',1) + 1 , datastring.indexOf("."));
        String[] datastringArray = datastring.split("_");
        // For a 14-character stamp, length()-2 is 12, so the minute is characters 10-11 and the
        // second is characters 12 to the end.
        int sourceStartMinute = Integer.parseInt(datastringArray[0].substring(10 , datastringArray[0].length() - 2));
        int sourceStartSecond = Integer.parseInt(datastringArray[0].substring(12 , datastringArray[0].length()));
        int sourceEndMinute = Integer.parseInt(datastringArray[1].substring(10 , datastringArray[1].length() - 2));
        int sourceEndSecond = Integer.parseInt(datastringArray[1].substring(12 , datastringArray[1].length()));
        if (sourceEndSecond < sourceStartSecond){
            sourceEndSecond += 60;
            sourceEndMinute -= 1;
        }
        if (sourceEndMinute < sourceStartMinute){
            sourceEndMinute += 60;
        }
        return ((sourceEndMinute - sourceStartMinute) * 60 + (sourceEndSecond - sourceStartSecond)) * 1000;
    }


}
