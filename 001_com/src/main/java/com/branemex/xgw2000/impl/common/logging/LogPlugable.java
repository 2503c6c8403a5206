/*
 * Console commands in the "log" group page through the entries held by a BasicLogQueue's three
 * sub-queues, types 0, 1 and 2, printed as SYSTEM, USER and CS. A listing command, either "all" or
 * a level name, resets the cached state, gathers the matching entries from each sub-queue and
 * merges them into one Vector ordered newest first. It then prints the first ten rows. After that,
 * "next" and "prev" move pageEnd over that same Vector. Throwables met while printing are appended
 * to a second Vector, so "view" can print a stack trace by the number shown in the Exc column.
 * Both Vectors and pageEnd are per-instance state shared by all commands, and nothing here
 * synchronizes them.
 */
package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;

/**
 * This class provides <code>PluggableCommands</code> to show the information in the log queue. 
 */
public class LogPlugable implements PluggableCommands {
	/**
	 * The log queue whose entries are shown
	 */
	protected BasicLogQueue logQueue;

    
    /**
     * Rebuilt by every listing command and only read by next, prev and printData; index 0 holds
     * the newest entry.
     */
    private Vector data; // List of LogEntry objects
    /**
     * Index just past the last page printed; printData starts here and adds PAGE_SIZE.
     */
    private int pageEnd;
    /**
     * The help texts for next and prev in getCommandsInfo say 10, so they must be changed along
     * with this value.
     */
    private static final int PAGE_SIZE = 10;
    
    /**
     * An entry's 1-based position here is the number printed in the Exc column and the number that
     * view expects.
     */
    private Vector exception; // List of Throwable objects
    
    /**
     * LogPlugable constructor.
     */
    public LogPlugable(BasicLogQueue logQueue) {
		this.logQueue = logQueue;
        // Creates the two Vectors that every other method uses without a null check.
        clearData();
    }

    /**
     * Returns the available commands to manipulate the log queue.
     * @return the commands' information
     */
    public CommandInfo[] getCommandsInfo() {
        // Each CommandInfo pairs the full and short command names with a help line and, where the
        // command takes arguments, a usage string and its explanation; clear takes none and passes
        // null.
        CommandInfo[] commands = new CommandInfo[11];
            commands[0] = new CommandInfo(new String[] {"next", "n"},
                                          "Prints next 10 messages",
                                          new String[] {});
            commands[1] = new CommandInfo(new String[] {"prev", "p"},
                                          "Prints previous 10 messages",
                                          new String[] {});
            commands[2] = new CommandInfo(new String[] {"debug", "d"},
                                          "Prints only debugging messages",
                                          new String[] {"[ID { ID}]",
                                        "Prints only the debugging messages for the specified bundles' IDs"});
            commands[3] = new CommandInfo(new String[] {"internal", "in"},
                                          "Prints only internal messages",
                                          new String[] {"[ID { ID}]",
                                        "Prints only the internal messages for the specified bundles' IDs"});
            commands[4] = new CommandInfo(new String[] {"info", "i"},
                                          "Prints only information messages",
                                          new String[] {"[ID { ID}]",
                                       "Prints only the information messages for the specified bundles' IDs"});
            commands[5] = new CommandInfo(new String[] {"alarm", "al"},
                                          "Prints only alarm messages",
                                          new String[] {"[ID { ID}]",
                                              "Prints only the alarm messages for the specified bundles' IDs"});
            commands[6] = new CommandInfo(new String[] {"warning", "w"},
                                          "Prints only warning messages",
                                          new String[] {"[ID { ID}]",
                                        "Prints only the warning messages for the specified bundles' IDs"});
            commands[7] = new CommandInfo(new String[] {"error", "er"},
                                          "Prints only error messages",
                                          new String[] {"[ID { ID}]",
                                          "Prints only the error messages for the specified bundles' IDs"});
            commands[8] = new CommandInfo(new String[] {"all", "a"},
                                          "Prints all messages",
                                          new String[] {"[ID { ID}]",
                                                          "Prints all messages for the specified bundles' IDs"});
            commands[9] = new CommandInfo(new String[] {"view", "v"},
                                          "Prints the exceptions with the specified IDs",
                                          new String[] {"NUM { NUM}",
                                                    "The number of the exception in the exceptions' list"});
            commands[10] = new CommandInfo(new String[] {"clear"},
                                          "Stores the messages and removes all messages from the memory",
                                          null);
        return commands;
    }
    
    /**
     * Returns the log queue's commands group name.
     * @return the commands group name
     */
    public String getGroupName() {
        return "log";
    }

    /**
     * Returns the log queue's commands group help message.
     * @return the group help message
     */
    public String getGroupHelpMessage() {
        return "Holds the Log Reader commands";
    }

    /**
     * Executes command.
     * @param command the command name
     * @param params the command's parameters
     * @param writer output stream
     */
    public void executeCommand(String command, String[] params,
                               PrintStream writer) {
        // Every failure, including a null command or a row whose time string is too short, is
        // printed to writer with its stack trace instead of being thrown to the caller;
        // NumberFormatException gets its own message because view and the bundle-ID filters parse
        // their arguments as numbers.
        try {
            // levels: 1 error, 2 warning, 3 info, 4 debug, 5 alarm, 6 internal
            if (command.equals("next") || command.equals("n")) {
                nextPerformed(writer);
            }
            else if (command.equals("prev") || command.equals("p")) {
                prevPerformed(writer);
            }
            else if (command.equals("internal") || command.equals("in")) {
                fillData(params, 6, writer);
            }
            else if (command.equals("alarm") || command.equals("al")) {
                fillData(params, 5, writer);
            }
            else if (command.equals("info") || command.equals("i")) {
                fillData(params, 3, writer);
            }
            else if (command.equals("error") || command.equals("er")) {
                fillData(params, 1, writer);
            }
            else if (command.equals("warning") || command.equals("w")) {
                fillData(params, 2, writer);
            }
            else if (command.equals("debug") || command.equals("d")) {
                fillData(params, 4, writer);
            }
            else if (command.equals("all") || command.equals("a")) {
                fillAllData(params, writer);
            }
            else if (command.equals("view") || command.equals("v")) {
                viewPerformed(params, writer);
            }
            else if (command.equals("clear")) {
                // The queue's clearCommand runs first, then the local listing and exception
                // numbers are dropped, so later next, prev or view calls find nothing stale.
                logQueue.clearCommand();
                clearData();
            }
            else {
                writer.println("No such command: ".concat(command));
            }
        }
        catch (NumberFormatException ex) {
            writer.println("Exception: Incorrect parameter!");
            ex.printStackTrace(writer);
        }
        catch (Throwable ex) {
            String msg = ex.getMessage();
            writer.println("Exception: Could not execute the command: " + msg);
            ex.printStackTrace(writer);
        }
    }
    
    private void prevPerformed(PrintStream writer) {
        // Higher indexes hold older entries, so prev shows the page at pageEnd. At the end pageEnd moves
        // one extra page, once only, so a following next shows the last page again. With 25
        // entries, after pages 0-9, 10-19 and 20-24 pageEnd is 30; prev reports no more and sets 40;
        // next then reprints 20-24.
        if (pageEnd < data.size()) {
            printData(writer, true);
        }
        else {
            writer.println("No more messages!");
            if (pageEnd - PAGE_SIZE < data.size()) {
                pageEnd += PAGE_SIZE;
            }
        }
    }
    
    private void nextPerformed(PrintStream writer) {
        // pageEnd points past the page just shown, so the page before it starts two pages back: after
        // printing 10-19 pageEnd is 20 and next prints 0-9. Below 0 pageEnd is reset, and a following
        // prev starts at entry 0.
        pageEnd -= 2*PAGE_SIZE;
        if (pageEnd >= 0) {
            printData(writer, true);
        }
        else {
            writer.println("No more messages!");
            pageEnd = 0;
        }
    }
    
    /*
     * This method merges the new collected data with the old stored one. The
     * newData and data vectors are sorted in descending chronological order in
     * order to enhance the speed of merging.
     */
    private static void merge(Vector data, Vector newData) {
        // Each new entry is inserted just after the last element of data that is strictly newer,
        // scanning from the oldest end. With data times 50, 30, 10, a new entry at 30 goes to
        // index 1, ahead of the existing 30. An entry newer than all goes to index 0. Null entries
        // are skipped, and each insert may scan all of data.
        for (int j = newData.size() - 1; j >= 0; j--) {
            LogEntry le = (LogEntry)newData.elementAt(j);
            if (le != null) {
                long time = le.getTime();
                boolean notFound = true;
                for (int i = data.size() - 1; i >= 0 && notFound; i--) {
                    if (((LogEntry)data.elementAt(i)).getTime() > time) {
                        data.insertElementAt(le, i + 1);
                        notFound = false;
                    }
                }
                if (notFound) {
                    data.insertElementAt(le, 0);
                }
            }
        }
    }

    private void fillAllData(String[] params, PrintStream writer) {
        // The header is printed even when nothing matches, because printData below is called with
        // checkEmpty false and then prints no "No messages!" line.
        writer.println(dumpHeader);
        PCommandsUtils.printChars(writer, '-', dumpHeader.length(), true);
        // clearData resets pageEnd and the exception numbers before the new listing.
        clearData();
        Vector tmp = new Vector(50);
        // Each sub-queue is collected into tmp separately and merged into data, and tmp is emptied
        // before the next type so no entry is merged twice.
        fillAllData(tmp, params, 0); // SYSTEM messages
        merge(data, tmp);
        tmp.removeAllElements();
        fillAllData(tmp, params, 1); // USER messages
        merge(data, tmp);
        tmp.removeAllElements();
        fillAllData(tmp, params, 2); // CS messages
        merge(data, tmp);
        printData(writer, false);
        // After the first page pageEnd is 10, so the hint appears only when more than 10 entries were
        // found.
        if (pageEnd < data.size()) {
            writer.println("log> Use \"prev\" and \"next\" for more messages");
        }
    }
    
    private void fillAllData(Vector data, String[] params, int type) {
        // With no parameters every entry matches. With parameters only entries whose bundle ID is
        // listed match, and entries without a bundle are dropped.
        Enumeration entries = logQueue.getLogQueue(type).getLog();
        while (entries.hasMoreElements()) {
            LogEntry le = (LogEntry)entries.nextElement();
            if (le != null) {
                Bundle bundle = le.getBundle();
                if (bundle != null) {
                    // isMember parses the parameters only here, so a non-numeric ID raises
                    // NumberFormatException only when some entry has a bundle.
                    if (isMember(bundle.getBundleId(), params)) {
                        data.addElement(le);
                    }
                }
                else {
                    if (params.length == 0) {
                        data.addElement(le);
                    }
                }
            }
        }
    }

    /**
     * Same flow as the "all" listing, but only entries whose level equals the given number are
     * kept.
     */
    private void fillData(String[] params, int level, PrintStream writer) {
        writer.println(dumpHeader);
        PCommandsUtils.printChars(writer, '-', dumpHeader.length(), true);
        clearData();
        Vector tmp = new Vector(50);
        fillData(tmp, params, level, 0); // SYSTEM messages
        merge(data, tmp);
        tmp.removeAllElements();
        fillData(tmp, params, level, 1); // USER messages
        merge(data, tmp);
        tmp.removeAllElements();
        fillData(tmp, params, level, 2); // CS messages
        merge(data, tmp);
        printData(writer, false);
        if (pageEnd < data.size()) {
            writer.println("log> Use \"prev\" and \"next\" for more messages");
        }
    }

    /**
     * The level test comes before isMember, so the ID parameters are only parsed for entries of
     * the requested level.
     */
    private void fillData(Vector data, String[] params, int level, int type) {
        Enumeration entries = logQueue.getLogQueue(type).getLog();
        while (entries.hasMoreElements()) {
            LogEntry le = (LogEntry)entries.nextElement();
            if (le != null) {
                Bundle bundle = le.getBundle();
                if (bundle != null) {
                    if (le.getLevel() == level &&
                        isMember(bundle.getBundleId(), params)) {
                        data.addElement(le);
                    }
                }
                else {
                    if (le.getLevel() == level && params.length == 0) {
                        data.addElement(le);
                    }
                }
            }
        }
    }
    
    /**
     * Type 0 and any unknown type both print as SYSTEM.
     */
    private static String getTypeName(int type) {
        switch(type) {
            case 1:
                return "USER";
            case 2:
                return "CS";
            default:
                return "SYSTEM";
        }
    }

    /**
     * An unknown level prints an empty Level column instead of failing.
     */
    private static String getLevelName(int level) {
        String result;
        switch(level) {
            case 1:
                result = "ERROR";
                break;
            case 2:
                result = "WARN";
                break;
            case 3:
                result = "INFO";
                break;
            case 4:
                result = "DEBUG";
                break;
            case 5:
                result = "ALARM";
                break;
            case 6:
                result = "INTERNAL";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    private void viewPerformed(String[] params, PrintStream writer) {
        if (params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                // Parameters are the 1-based numbers shown in the Exc column, so "view 3" prints
                // exception.elementAt(2). A non-numeric parameter aborts the loop through
                // executeCommand's handler, after the earlier valid ones are already printed.
                int param = Integer.parseInt(params[i]);
                if (--param >= 0 && param < exception.size()) {
                    writer.print("Exception: ");
                    Throwable throwable = (Throwable)exception.elementAt(param);
                    throwable.printStackTrace(writer);
                }
                else {
                    // Undoes the decrement so the message repeats the number the user typed.
                    ++param;
                    writer.println("Invalid parameter: " + String.valueOf(param));
                }
            }
        }
        else {
            writer.println("No parameters!");
        }
    }

    private boolean isMember(long bid, String[] params) {
        // An empty parameter list matches every bundle.
        if (params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                if (bid == new Long(params[i]).longValue()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * printData pads each value by passing a column width of 4, 21, 9, 12 and 5 with the value's
     * length, in the order of these headings.
     */
    String dumpHeader = "ID  Time                 Type     Level       Exc     Message";

    private void printData(PrintStream writer, boolean checkEmpty) {
        if (data.size() > 0) {
            for (int i = pageEnd; i < data.size() && i < pageEnd + PAGE_SIZE; i++) {
                // Entries are cast to LogEntryImpl for getTimeString and getType; any other
                // LogEntry type ends the command with a ClassCastException reported by
                // executeCommand.
                LogEntryImpl entry = (LogEntryImpl)data.elementAt(i);
                Bundle b = entry.getBundle();
                String tmp = (b == null ? "0" : String.valueOf(b.getBundleId()));
                writer.print(tmp);
                PCommandsUtils.printSpaces(writer, 4, tmp.length());
                // Keeps characters 5 to 25 of the formatted time; a shorter string throws
                // StringIndexOutOfBoundsException, which executeCommand reports.
                tmp = entry.getTimeString().substring(5, 26).trim();
                writer.print(tmp);
                PCommandsUtils.printSpaces(writer, 21, tmp.length());
                tmp = getTypeName(entry.getType());
                writer.print(tmp);
                PCommandsUtils.printSpaces(writer, 9, tmp.length());
                tmp = getLevelName(entry.getLevel());
                writer.print(tmp);
                PCommandsUtils.printSpaces(writer, 12, tmp.length());
                Throwable throwable = entry.getException();
                if (throwable != null) {
                    // The throwable is appended each time its row is printed, so paging back to a
                    // row gives its exception a new, higher number; view must be used with the
                    // number last shown.
                    exception.addElement(throwable);
                    tmp = String.valueOf(exception.size());
                }
                else {
                    tmp = "no";
                }
                writer.print(tmp);
                PCommandsUtils.printSpaces(writer, 5, tmp.length());
                String msg = entry.getMessage();
                if (msg != null) {
                    // Line breaks become spaces so each entry stays on one row before fillColumn
                    // writes it from column 51.
                    msg = msg.replace('\n', ' ');
                    PCommandsUtils.fillColumn(writer, 51, msg.replace('\r', ' '));
                }
                else {
                    writer.println();
                }
            }
            // pageEnd advances a full page even when the last page is shorter.
            pageEnd += PAGE_SIZE;
        }
        else if (checkEmpty) {
            writer.println("No messages!");
        }
    }

    /**
     * The Vectors start with capacity 5 and grow by 5; they are created only on the first call and
     * emptied afterwards, so references held elsewhere stay valid.
     */
    private void clearData() {
        if (data==null) {
            data = new Vector(5, 5);
        }
        else {
            data.removeAllElements();
        }
        if (exception == null) {
            exception = new Vector(5, 5);
        }
        else {
            exception.removeAllElements();
        }
        pageEnd = 0;
    }
}
