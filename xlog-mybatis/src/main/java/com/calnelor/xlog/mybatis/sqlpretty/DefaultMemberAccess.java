/*
 * Lets OGNL expression evaluation reach class members: isAccessible decides which members may be
 * used, and setup then opens reflective access on any member that is not public or sits in a
 * non-public class, leaving it open since restore does nothing.
 */
package com.calnelor.xlog.mybatis.sqlpretty;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import org.apache.ibatis.ognl.MemberAccess;
import org.apache.ibatis.ognl.OgnlContext;

/**
 * OGNL 成员访问控制：allowAllAccess 为 true 时，私有、受保护、包内成员都可读取。
 */
public class DefaultMemberAccess implements MemberAccess {

    private final boolean allowAllAccess;

    public DefaultMemberAccess(boolean allowAllAccess) {
        this.allowAllAccess = allowAllAccess;
    }

    @Override
    public Object setup(OgnlContext context, Object target, Member member, String propertyName) {
        // Stays null when nothing was opened; FALSE marks that setAccessible(true) was applied.
        Object result = null;
        if (isAccessible(context, target, member, propertyName)) {
            final AccessibleObject accessible = (AccessibleObject) member;
            if (!Modifier.isPublic(member.getModifiers()) || !Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                result = Boolean.FALSE;
                accessible.setAccessible(true);
            }
        }
        return result;
    }

    @Override
    public void restore(OgnlContext context, Object target, Member member, String propertyName, Object state) {
        // 与 MyBatis 自带的实现相同，不把 accessible 改回去：并发求值时来回切换并不线程安全。
    }

    @Override
    public boolean isAccessible(OgnlContext context, Object target, Member member, String propertyName) {
        // With allowAllAccess false only public members pass, so setup can then act only on public
        // members of non-public classes.
        return allowAllAccess || Modifier.isPublic(member.getModifiers());
    }
}
