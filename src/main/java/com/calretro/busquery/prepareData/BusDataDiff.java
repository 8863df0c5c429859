/*
 * Builds line-level diffs between two folders of text data files, writes them to a diff folder,
 * and can replay a diff onto the old folder to check it. writeDiff compares each file of the new
 * folder with the old file of the same name. It stores added lines verbatim and removed lines as a
 * position plus a CRC32, then writes the index files diffversion and difffile and a valid flag of
 * "0". applyDiff reads difffile, verifies each removed line against the old data and writes a
 * merged copy of each file; computeAndMarkValid runs it and stores the outcome in valid, which
 * isValid reads back. The static verbose flag is shared state that makes applyDiff print line
 * counts.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class BusDataDiff
{
    public static boolean verbose = false;
    /**
     * Separates the line index from a raw-text copy of a removed line; applyDiff accepts this
     * form, though writeDiff does not produce it.
     */
    private static String plainMarker = "^!";
    private static String crcMarker = "^^";

    /**
     * @param oldDir 旧数据目录
     * @param newDir 新数据目录
     * @param diffDir 差异输出目录
     * @return 删除行与新增行的文本，以"@@@"分隔
     */
    @SuppressWarnings("unchecked")
    public static String writeDiff(String oldDir, String newDir, String diffDir)
    {
        // Despite the names, this builder collects lines added in the new data, and
        // strNewAddedList collects lines removed from the old data.
        StringBuilder strOldAddedList = new StringBuilder();
        StringBuilder strNewAddedList = new StringBuilder();

        String checksumDelta = crcMarker;
        // The folder label is the last "/" segment of newDir, e.g. "citydbToday/busdb" gives
        // "busdb".
        String folderName = newDir.split("/")[(newDir.split("/").length - 1)];
        strNewAddedList.append(">>>> Folder: " + folderName + "\n\n");
        strOldAddedList.append(">>>> Folder: " + folderName + "\n\n");

        // mapOld is read from newDir and mapNew from oldDir, so linesNew below really holds the
        // new lines and linesOld the old ones.
        HashMap<String, ArrayList<String>> mapOld = readFolderLines(newDir);
        HashMap<String, ArrayList<String>> mapNew = readFolderLines(oldDir);

        File dir = new File(diffDir);
        // Deletes the plain files left in the diff folder so stale per-file diffs from an earlier
        // run cannot be picked up.
        if(dir.exists())
        { //delete all files in it
            String[] subFiles = dir.list();
            for(String subFile : subFiles)
            {
                File file = new File(dir.getPath(), subFile);
                file.delete();
            }
        }
        dir = new File(diffDir);
        if(!dir.exists()) dir.mkdirs();

        StringBuilder strListKeyDiffSize = new StringBuilder();
        StringBuilder sbDiffFile = new StringBuilder();
        // Only files present in the new folder get a diff; a file that exists only in the old
        // folder is not listed in difffile.
        Set<String> keys = mapOld.keySet();
        for(String key : keys)
        {
            strNewAddedList.append(">>>> File: " + key + "\n");
            strOldAddedList.append(">>>> File: " + key + "\n");

            List<String> linesNew = mapOld.get(key);
            List<String> linesOld = mapNew.get(key);
            List<String> listAdd = new ArrayList<String>();
            List<String> listRemove = new ArrayList<String>();
            Set<String> removeIds = new HashSet<String>();
            Set<String> addIds = new HashSet<String>();
            // Membership is tested with contains, so line multiplicity is ignored: a line that
            // occurs twice in the new file and once in the old one yields no addition.
            for(int i = 0; i < linesNew.size(); ++i)
            { //如果不在旧数据里则添加，否则跳过
                String lineNew = linesNew.get(i);
                if(linesOld != null && linesOld.contains(lineNew))
                {
                } else
                {
                    String[] arr = lineNew.split(",");
                    listAdd.add(lineNew);
                    strOldAddedList.append(formatLine(key, lineNew) + "\n");
                }
            }
            StringBuilder indexRmovesb = new StringBuilder();
            indexRmovesb.append("-");
            if(linesOld != null)
                for(int i = 0; i < linesOld.size(); ++i)
                { //如果不在新数据里则删除，否则跳过
                    String lineOld = linesOld.get(i);
                    if(linesNew != null && linesNew.contains(lineOld))
                    {
                    } else
                    {
                        String[] arr = lineOld.split(",");
                        // The removal entry keeps the old line index and the CRC32 of its text,
                        // e.g. index 1 of old [a,b,c] gives "1^^" plus the checksum of "b", which
                        // lets applyDiff detect a changed base file.
                        listRemove.add(i + checksumDelta + checksumOf(lineOld, true));
                        // Builds the trailing index line, e.g. removals at 1 and 4 give "-1-4-".
                        indexRmovesb.append(i + "-");
                        strNewAddedList.append(formatLine(key, lineOld) + "\n");
                    }
                }

            if(removeIds.size() > 0)
            { //扫描并添加id对应的stop
                for(int i = 0; i < linesNew.size(); ++i)
                {
                    String lineNew = linesNew.get(i);
                    String[] arr = lineNew.split(",");
                    if(removeIds.contains(arr[2]))
                    {
                        listAdd.add(lineNew);
                        strOldAddedList.append(formatLine(key, lineNew) + "\n");
                    }
                }
            }
            if(addIds.size() > 0)
            { //扫描并删除id对应的stop
                for(int i = 0; i < linesOld.size(); ++i)
                {
                    String lineOld = linesOld.get(i);
                    String[] arr = lineOld.split(",");
                    if(addIds.contains(arr[2]))
                    {
                        listRemove.add(i + checksumDelta + checksumOf(lineOld, true));
                        indexRmovesb.append(i + "-");
                        strNewAddedList.append(formatLine(key, lineOld) + "\n");
                    }
                }
            }

            String filePath = diffDir + "/" + key;
            try
            {
                File file = new File(filePath);
                if(file.exists()) file.delete();
            } catch(Exception e)
            {
            }

            // Diff file layout: added lines first, then removal lines prefixed with "-", then the
            // index line last. applyDiff treats the last line as that index line and any other
            // line starting with "-" as a removal. Example: old [a,b,c] and new [a,c,d] give "d",
            // "-1^^" plus the CRC of "b", then "-1-".
            String[] lineArray = new String[listAdd.size() + listRemove.size() + 1];
            int index = 0;
            for(String line : listAdd)
                lineArray[index++] = line;
            for(String line : listRemove)
                lineArray[index++] = "-" + line;
            lineArray[index++] = indexRmovesb.toString();

            FileUtil.writeLine2(filePath, lineArray);
            System.out.println(key + " added: " + listAdd.size() + " deleted: " + listRemove.size());
            // diffversion holds "added-removed-" for each file in key order, e.g. "1-1-0-2-" for
            // two files.
            sbDiffFile.append(listAdd.size() + "-" + listRemove.size() + "-");
            if(!strListKeyDiffSize.toString().isEmpty()) strListKeyDiffSize.append("\n");
            strListKeyDiffSize.append(key);
        }

        //输出diffversion、difffile和valid
        FileUtil.writeFile(diffDir + "/" + "diffversion", sbDiffFile.toString());
        FileUtil.writeFile(diffDir + "/" + "difffile", strListKeyDiffSize.toString());
        // valid starts at "0", so the diff counts as unchecked until computeAndMarkValid succeeds.
        FileUtil.writeFile(diffDir + "/" + "valid", "0");
        return strNewAddedList.toString() + "@@@" + strOldAddedList.toString();
    }

    /**
     * Returns the line unchanged when saveSize is false; otherwise returns the CRC32 of its
     * default-charset bytes as an unsigned decimal in 0..4294967295, which is what removal entries
     * store after "^^".
     */
    public static String checksumOf(String line, boolean saveSize)
    {
        if(!saveSize) return line;
        try
        {
            byte[] bytes = line.getBytes();
            Checksum checksum = new CRC32();
            checksum.update(bytes, 0, bytes.length);
            return "" + checksum.getValue();
        } catch(Exception e)
        {
            return line;
        }
    }

    /**
     * Maps each file name in dir to its lines, skipping any file whose path contains "routetag";
     * dir must be an existing directory because the listFiles result is iterated directly.
     */
    public static HashMap<String, ArrayList<String>> readFolderLines(String dir)
    {
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        File oldDirFile = new File(dir);
        File[] files = oldDirFile.listFiles();
        for(int i = 0; i < files.length; ++i)
        {
            File file = files[i];
            if(file.getPath().contains("routetag")) continue;
            String[] lines = FileUtil.readLine(file.getPath());
            ArrayList<String> subList = new ArrayList<String>();
            subList.addAll(Arrays.asList(lines));
            map.put(file.getName(), subList);
        }
        return map;
    }

    /**
     * 查看哪些route包含重复的stop
     */
    @SuppressWarnings("unchecked")
    public static void printDuplicateStopRoutes()
    {
        // Loads the configured city databases in "Zh_tw", waits for loading to finish, then prints
        // the name and id of each route whose stop list repeats a stop id.
        ArrayList<String> cityDirs = new ArrayList<String>();
        for(int i = 0; i < CityConstants.cityIndexes.length; ++i)
            cityDirs.add("citydb/" + CityConstants.cityDbNames[CityConstants.cityIndexes[i]]);
        ReadBusInfoDB.initialize(cityDirs, "Zh_tw");

        // Polls bInitialized every 100 ms so that route lookups below start only after loading
        // finishes; the wait has no timeout.
        while(!ReadBusInfoDB.bInitialized)
            try
            {
                Thread.sleep(100);
            } catch(Exception e)
            {
            }

        for(String routeId : (HashSet<String>) ReadBusInfoDB.allRouteIdList)
        {
            if(hasDuplicateStop(routeId))
            {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
                System.out.println(routeInfo.name + " " + routeInfo.routeId);
            }
        }
    }

    /**
     * Diffs citydb/busdb against citydbToday/busdb into citydb_diff/busdb, then validates the
     * result by replaying the diff on the old folder and prints the outcome and the elapsed
     * milliseconds; args is not read.
     */
    public static void runDiffTimed(String[] args)
    {
        String oldDir = "citydb/busdb";
        String newDir = "citydbToday/busdb";
        String strDiffDir = "citydb_diff/busdb";

        long st = System.currentTimeMillis();
        BusDataDiff.writeDiff(oldDir, newDir, strDiffDir);
        // Turning verbose on before validation makes applyDiff print the old and merged line
        // counts for each file.
        verbose = true;
        boolean valid = BusDataDiff.computeAndMarkValid(oldDir, strDiffDir);
        System.out.println(valid);
        long et = System.currentTimeMillis();
        System.out.println((et - st) + " ms");
    }

    /**
     * Replays the diff onto oldDir, writing each merged file as "<key>_merge" inside diffDir and
     * leaving oldDir untouched. Returns false on a "badversion" marker, a missing old or diff
     * file, a malformed removal line, a checksum mismatch or any exception.
     */
    public static boolean applyDiff(String oldDir, String diffDir)
    {
        try
        {
            String version = FileUtil.read(diffDir + "/" + "diffversion", "UTF-8");
            if(version!=null && version.equals("badversion")) return false;

            String[] lines = FileUtil.readLine(diffDir + "/" + "difffile");
            for(int i = 0; i < lines.length; ++i)
            {
                String key = lines[i];

                String filePath1 = oldDir + "/" + key;
                String[] linesOld = FileUtil.readLine(filePath1);
                if(linesOld == null) return false;

                String filePath2 = diffDir + "/" + key;
                String[] linesRemoveAdd = FileUtil.readLine(filePath2);
                if(linesRemoveAdd == null) return false;
                // A diff file that holds only the index line has no changes, so no merge file is
                // written for that key.
                if(linesRemoveAdd.length == 1) continue;

                StringBuilder resultSb = new StringBuilder();
                String removeFileIndexList = "-";
                int resultLineCount = 0;
                for(int j = 0; j < linesRemoveAdd.length - 1; ++j)
                { //最后一行是删除的文件行号
                    String lineRemoveAdd = linesRemoveAdd[j];
                    if(!lineRemoveAdd.startsWith("-"))
                    { //add
                        resultSb.append(lineRemoveAdd + "\n");
                        resultLineCount++;
                    } else
                    { //remove, 检查不一致性
                        // A removal line "-<index>^^<crc>" is checked by CRC and
                        // "-<index>^!<text>" by exact text; both markers are two characters, hence
                        // splitResult + 2.
                        int splitResult = lineRemoveAdd.indexOf(crcMarker);
                        boolean checksumed = true;
                        if(splitResult < 0)
                        {
                            splitResult = lineRemoveAdd.indexOf(plainMarker);
                            checksumed = false;
                            if(splitResult < 0) return false;
                        }
                        // An index past the end of the old file throws, and the outer catch
                        // returns false.
                        int removeIndex = Integer.parseInt(lineRemoveAdd.substring(1, splitResult));
                        if(!lineRemoveAdd.substring(splitResult + 2).equals(checksumOf(linesOld[removeIndex], checksumed))) return false;
                        // Removed indexes are rebuilt here from the removal lines rather than read
                        // from the trailing index line.
                        removeFileIndexList += removeIndex + "-";
                    }
                }
                String newFilePath = diffDir + "/" + key + "_merge";
                try
                {
                    // The merge puts all added lines before the kept old lines, so old [a,b,c]
                    // with diff "d" and a removal of 1 gives d, a, c. The "-j-" delimiters keep
                    // index 1 from matching 11.
                    for(int j = 0; j < linesOld.length; ++j)
                    {
                        if(removeFileIndexList.contains("-" + j + "-")) continue; //被删除
                        resultSb.append(linesOld[j] + "\n");
                        resultLineCount++;
                    }
                } catch(Exception e)
                {
                }

                FileUtil.writeFile(newFilePath, resultSb.toString());
                if(verbose)
                    System.out.println(newFilePath + " Line: old:" + linesOld.length + " New:" + resultLineCount);
            }
        } catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * True only when the valid file reads exactly "1"; a missing file, "0" or a read error all
     * give false.
     */
    public static boolean isValid(String diffDir)
    {
        try
        {
            String validStr = FileUtil.read(diffDir + "/" + "valid", "UTF-8");
            return validStr != null && validStr.equals("1");
        } catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Runs applyDiff and records its outcome in the valid file as "1" or "0".
     */
    public static boolean computeAndMarkValid(String oldDir, String diffDir)
    {
        try
        {
            boolean valid = applyDiff(oldDir, diffDir);
            FileUtil.writeFile(diffDir + "/" + "valid", valid ? "1" : "0");
            return valid;
        } catch(Exception e)
        {
            return false;
        }
    }

    /**
     * For the "stop" file only, drops the first two comma-separated fields for display, e.g.
     * "3,7,A,B" gives "A,B"; other keys return the line unchanged.
     */
    public static String formatLine(String key, String line)
    {
        if(!key.equals("stop")) return line;
        String[] sps = line.split(",");
        String strLine = "";
        for(int i = 2; i < sps.length; ++i)
        {
            if(!strLine.isEmpty()) strLine += ",";
            strLine += sps[i];
        }
        return strLine;
    }

    /**
     * Deletes the valid file so that isValid reports false until computeAndMarkValid runs again.
     */
    public static void clearValidFlag(String diffDir)
    {
        try
        {
            File file = new File(diffDir + "/" + "valid");
            if(file.exists()) file.delete();
        } catch(Exception e)
        {
        }
    }

    /**
     * Compares every pair of stops on the route; break leaves only the inner loop, and the result
     * is true once any stopId appears twice.
     */
    public static boolean hasDuplicateStop(String routeId)
    {
        ArrayList<StopInfo> stopInfoList = ReadStopInfo.getStopInfoByRouteId(routeId);
        boolean duplicate = false;
        for(int i = 0; i < stopInfoList.size(); ++i)
        {
            for(int j = 0; j < stopInfoList.size(); ++j)
            {
                if(i == j) continue;
                if(stopInfoList.get(i).stopId.equals(stopInfoList.get(j).stopId))
                {
                    duplicate = true;
                    break;
                }
            }
        }
        return duplicate;
    }
}
