package co.mellevel.lib.model;

public class LineBuilder {
    private static String text = "";


    public static String withNewline() {return text + '\n';}

}
