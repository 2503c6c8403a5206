/*
 * Exposes LocaleService through six console commands in the group "locale", each reachable by a
 * long name or a short alias. executeCommand routes the command string either to a query on the
 * service or, for the two setters, to setValue. It writes all results and errors to the given
 * PrintStream. getCommandsInfo builds the help descriptions on first call and returns the same
 * array afterwards.
 */
package com.branemex.xgw2000.impl.gateway.locale;

import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

public class LocaleCommands implements PluggableCommands{
  private LocaleService service;

  private CommandInfo[] commandInfos;

  public LocaleCommands(LocaleService service){
    this.service = service;
  }

  /**
   * Selectors passed to setValue to choose between setLanguage and setCountry.
   */
  private final short SET_LANGUAGE = 1;
  private final short SET_COUNTRY = 2;


  private void initCommandInfos() {
    commandInfos = new CommandInfo[6];
    String[] names;
    String description;
    String[] params;

    names = new String[] {"listcountries","lsc"};
    description = "Returns all available country codes in the system";
    // This empty parameter array is shared by the four query commands, which take no arguments.
    params = new String[0];
    commandInfos[0] = new CommandInfo(names, description, params);

    names = new String[] {"listlanguages","lsl"};
    description = "Returns all available language codes in the system";
    commandInfos[1] = new CommandInfo(names, description, params);

    names = new String[] {"getcountry","gcoun"};
    description = "Returns the code of the current selected country";
    commandInfos[2] = new CommandInfo(names, description, params);

    names = new String[] {"getlanguage","glang"};
    description = "Returns the code of the current selected language";
    commandInfos[3] =  new CommandInfo(names, description, params);

    names = new String[] {"setcountry","coun"};
    description = " Sets the current country code for the system";
    params = new String[] {"code", "The country code to be set"};
    commandInfos[4] = new CommandInfo(names, description, params);

    names = new String[] {"setlanguage","lang"};
    description = "Sets the current language code for the system";
    params = new String[] {"code", "The language code to be set"};
    commandInfos[5] =  new CommandInfo(names, description, params);

  }
  /**
   * Prints msg when no argument was given; otherwise it passes only params[0] to the chosen setter
   * and prints the message of anything thrown, so a rejected code is reported on the console
   * rather than to the caller.
   */
  private void setValue(PrintStream out, String msg, String[] params, short type) {
    if(params == null || params.length == 0) {
      out.println(msg);
      return;
    }

    try {
      switch (type) {
        case SET_LANGUAGE:
          service.setLanguage(params[0]);
          break;
        case SET_COUNTRY:
          service.setCountry(params[0]);
          break;
      }
   } catch (Throwable ex) {
       out.println(ex.getMessage());
   }
  }

  /**
   * Prints msg2 for a null or empty array; otherwise it prints msg1, a colon and a newline, then
   * one tab-indented line per entry, so {"en","de"} gives msg1 followed by ":\n\ten\n\tde\n".
   */
  private void printArray(PrintStream out, String[] array, String msg1, String msg2) {
    if(array == null || array.length == 0) {
      out.println(msg2);
      return;
    }
    StringBuffer buffer = new StringBuffer(msg1);
    buffer.append(":\n");
    for (int i=0; i<array.length; i++) {
      buffer.append('\t').append(array[i]).append('\n');
    }
    out.println(buffer.toString());
  }

  public String getGroupName() {
    return "locale";
  }

  public String getGroupHelpMessage() {
    return "Holds the comands for LocaleService";
  }

  public void executeCommand(String command, String[] params, PrintStream out) {
    String code;
    String[] array;
    int len = command.length();
    // Valid names run from 3 characters ("lsc", "lsl") to 13 ("listcountries", "listlanguages"),
    // so any length outside that range is rejected before any comparison.
    if (len < 3 || len > 13){
      out.println("No such command: " + command);
      return;
    }
    if (command.equals("setcountry") || command.equals("coun") ){
      setValue(out, "Missing country code!", params, SET_COUNTRY);
    } else if (command.equals("setlanguage") || command.equals("lang")){
      setValue(out, "Missing language code!", params, SET_LANGUAGE);
    } else if (command.equals("listcountries") || command.equals("lsc")){
      array = service.getCountries();
      printArray(out, array, "Availabe countries", "There are no counties in database.");
    } else if (command.equals("listlanguages") || command.equals("lsl")){
      array = service.getLanguages();
      printArray(out, array, "Availabe languages", "There are no languages in database.");
    } else if (command.equals("getcountry") || command.equals("gcoun")){
      code = service.getCountry();
      out.println("Current country code is '" + code + "'.");
    } else if (command.equals("getlanguage") || command.equals("glang")){
      code = service.getLanguage();
      out.println("Current language code is '" + code + "'.");
    } else {
      out.println("No such command: " + command);
    }

  }

  public CommandInfo[] getCommandsInfo() {
    // Built on first request; later calls return the same array.
    if (this.commandInfos == null) {
      initCommandInfos();
    }

    return this.commandInfos;
  }

}
