/*
 * Finds log files in the date-named subdirectories of a log root, optionally limited to a yyyyMMdd
 * range and to a set of exact file names, and returns one page of them. setTime stores and checks
 * the range before query runs. query first selects the matching directories, then the matching
 * files in each. For every file it builds a LogFileDto with a display date, a byte size and a
 * relative path. It then sorts the list with the newest directory first and cuts out the requested
 * page.
 */
package com.quavovik.eibs.monitor.nms;

import com.quavovik.eibs.util.ClassPathUpdater;
import com.quavovik.eibs.util.DateUtil;
import com.quavovik.eibs.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * log 文件搜索器。
 *
 */
public class LogFileSearcher {

    /**
     * Exact file names to accept; null or empty accepts every entry in a matching directory.
     */
    private String[] files;
    private String starttime; //日志开始时间 yyyyMMdd
    private String endtime;   //日志结束时间 yyyyMMdd

    public LogFileSearcher(String[] files) {
        this.files = files;
    }

    public void setTime(String starttime, String endtime) {
        this.starttime = starttime;
        this.endtime = endtime;
        // Validating here rejects an inverted range before any query uses it.
        vaildateTime();
    }

    private void vaildateTime() {
        // With either bound missing there is nothing to compare, so open-ended ranges pass.
        if (StringUtil.isEmpty(starttime) || StringUtil.isEmpty(endtime)) {
            return;
        }
        // Both bounds are compared as integers, which orders yyyyMMdd values the same way as the
        // days they name.
        if (Integer.valueOf(starttime) > Integer.valueOf(endtime)) {
            throw new IllegalArgumentException("Start time can not be later than the end of time.");
        }
    }

    /**
     * Exact, case-sensitive membership test; a null element in arr throws NullPointerException.
     */
    private boolean match(String[] arr, String targetValue) {
        for (String s : arr) {
            if (s.equals(targetValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检索日志文件
     *
     * @param page    页码，从1开始
     * @param records 每页显示的记录数
     * @return 分页后的日志文件列表，日志根目录不存在时返回null
     */
    public LogFilePageDto query(int page, int records) {
        File root = new File(ClassPathUpdater.addClasspath("log"));
        if (!root.exists()) {
            return null;
        }
        // 根据时间过滤日志文件夹
        File[] dirs = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (!pathname.isDirectory()) {
                    return false;
                }
                if (StringUtil.isEmpty(starttime) && StringUtil.isEmpty(endtime)) {
                    return true;
                }
                // Once either bound is set, every subdirectory name must parse as an integer, or
                // Integer.valueOf throws NumberFormatException and the whole query fails.
                int current = Integer.valueOf(pathname.getName());
                // Bounds are inclusive; a single bound leaves the other side open.
                if (StringUtil.isEmpty(starttime) && !StringUtil.isEmpty(endtime)) {
                    if (current <= Integer.valueOf(endtime)) {
                        return true;
                    }
                } else if (StringUtil.isEmpty(endtime) && !StringUtil.isEmpty(starttime)) {
                    if (current >= Integer.valueOf(starttime)) {
                        return true;
                    }
                } else if (!StringUtil.isEmpty(starttime) && !StringUtil.isEmpty(endtime)) {
                    if (current <= Integer.valueOf(endtime) && current >= Integer.valueOf(starttime)) {
                        return true;
                    }
                }
                return false;
            }
        });

        List<LogFileDto> dtos = new ArrayList<LogFileDto>();
        for (File subDir : dirs) {
            if (!subDir.isDirectory()) {
                continue;
            }
            File[] results = subDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (files == null || files.length == 0) {
                        return true;
                    }
                    return match(files, name);
                }
            });

            for (File logFile : results) {
                String fileName = logFile.getName();
                String dirName = subDir.getName();
                Date date = null;
                try {
                    // If the directory name fails to parse, date stays null and is passed to the
                    // formatter as is.
                    date = DateUtil.parseDate(dirName, "yyyyMMdd");
                } catch (ParseException e) {
                    //省略掉
                }
                LogFileDto dto = new LogFileDto(fileName, DateUtil.format(date, "yyyy/MM/dd"));

                FileChannel fc = null;
                try {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(logFile);
                        fc = fis.getChannel();
                        // On an IOException the size is left unset and the file is still listed.
                        dto.setSize(fc.size());
                    } catch (IOException e) {
                        //省略掉
                    }
                } finally {
                    if (fc != null) {
                        try {
                            fc.close();
                        } catch (IOException e) {
                            //省略掉
                        }
                    }
                }
                // Relative path of the form log/dir/file, which also serves as the sort key below.
                dto.setFile("log" + File.separator + dirName + File.separator + fileName);
                dtos.add(dto);
            }
        }

        // 预先降序排序
        Collections.sort(dtos, new Comparator<LogFileDto>() {
            @Override
            public int compare(LogFileDto o1, LogFileDto o2) {
                // Reversed comparison gives descending order; since each path starts with its
                // yyyyMMdd directory, newer days come first, and within a day file names run in
                // reverse lexical order.
                return o2.getFile().compareTo(o1.getFile());
            }

        });

        // 处理分页
        int size = dtos.size();
        // Page count rounds up: 25 files at 10 per page gives (25+9)/10 = 3.
        LogFilePageDto pageDto = new LogFilePageDto((size + records - 1) / records, page);
        // Rows on this page: with 25 files at 10 per page, page 3 gets 25-20 = 5 and page 4 gets
        // max(0, 25-30) = 0.
        int tmpRecords = page * records > size ? Math.max(0, size - (page - 1) * records) : records;
        // records holds the total number of matches, not the number of rows on this page.
        pageDto.setRecords(size);
        // Clamping start to size keeps subList in bounds past the last page: page 4 above gives
        // subList(25, 25), an empty list.
        int start = Math.min((page - 1) * records, size);
        pageDto.setRows(dtos.subList(start, start + tmpRecords));
        return pageDto;
    }
}
