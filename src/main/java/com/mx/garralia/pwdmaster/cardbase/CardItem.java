package com.mx.garralia.pwdmaster.cardbase;

import java.io.Serializable;

/**
 * One card of the password manager: an account card (account, password, note) or a private-info
 * card (content). Secret fields are held in plain text; the stores encrypt them on disk.
 */
public class CardItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** record_key */
    public String id;
    public String title = "";
    /** res_id: number of the card icon (pwd_001 ...). */
    public int iconId = 1;
    public String account = "";
    public String password = "";
    public String note = "";
    public String content = "";
    public String version = "";
    public long createTime;
    public long updatedTime;
    public String createFrom = "android";
    public String modifyFrom = "android";
}
