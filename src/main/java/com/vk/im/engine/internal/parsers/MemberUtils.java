/*
 * Classifies signed integer ids into member and source kinds by sign and range. It also turns a
 * signed member id into a Member carrying its kind and a positive id.
 */
package com.vk.im.engine.internal.parsers;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.MemberType;
import com.vk.im.engine.models.SourceType;

public final class MemberUtils {

    public static MemberType getMemberType(int memberId) {
        // Ids below -2000000000 are email, other negatives group, zero unknown and positives user;
        // for example -2000000005 is EMAIL and -5 is GROUP.
        if (memberId < -2000000000) {
            return MemberType.EMAIL;
        } else if (memberId < 0) {
            return MemberType.GROUP;
        } else if (memberId == 0) {
            return MemberType.UNKNOWN;
        } else {
            return MemberType.USER;
        }
    }

    public static Member createMember(int memberId) {
        Object companion = Member.Companion;
        MemberType type = getMemberType(memberId);
        // email and group ids are stored negated
        switch (getMemberType(memberId)) {
            case EMAIL:
            case GROUP:
                memberId = -memberId;
                break;
            default:
                break;
        }
        return new Member(type, memberId);
    }

    public static SourceType getSourceType(int sourceId) {
        if (sourceId < 0) {
            return SourceType.GROUP;
        } else if (sourceId > 0) {
            return SourceType.USER;
        } else {
            return SourceType.UNKNOWN;
        }
    }

    public static int getAbsoluteId(int originalId) {
        // getSourceType has no email range, so an email id is negated like a group id: -2000000005
        // gives 2000000005, while 0 and positives come back unchanged.
        switch (getSourceType(originalId)) {
            case GROUP:
                return -originalId;
            default:
                return originalId;
        }
    }
}
