/*
 * Family member record; the getters cut the eight-character birthday into parts.
 */
package model;

/**
 * 家族の一員（birthday は YYYYMMDD）
 */
public class FamilyMember {
    public int honninKu;
    public String name;
    public boolean registered;
    public String birthday;

    /**
     * For "19850412" the three getters return "1985", "04" and "12"; a null or shorter birthday
     * throws.
     */
    public String getBirthYear() {
        return birthday.substring(0, 4);
    }

    public String getBirthMonth() {
        return birthday.substring(4, 6);
    }

    public String getBirthDay() {
        return birthday.substring(6, 8);
    }
}
