package co.mellevel.lib.model;

public class LineBuilder {
    // the client config template; VpnUtils.prepareConfig fills in the remote line and adds the management lines
    private static String text = "client\r\ndev tun\r\nnobind\r\npersist-tun\r\nauth-user-pass\r\nremote";


    public static String withNewline() {return text + '\n';}

}
