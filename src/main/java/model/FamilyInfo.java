/*
 * Plain data holder for family information, including its member list and continuation flag.
 */
package model;

import java.util.List;

/**
 * 家族情報
 */
public class FamilyInfo {
    public String status;
    public String companyName;
    public String message;
    public Boolean hasContinue;
    public List<FamilyMember> familyList;
}
