/*
 * Makes a newly written file carry the same access rights and ownership as the file it replaces.
 * POSIX attributes are used when the source file system exposes them, ACLs otherwise, and nothing
 * is done when neither view exists. Each path applies permissions before ownership, so a failure
 * on ownership leaves the permissions already copied.
 */
package tw.com.welnotix.certupdater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;

/**
 * 將來源檔的存取權限與擁有者複製到目標檔。
 * 支援 POSIX 時複製權限與擁有者:群組，否則改用 ACL 複製。
 */
final class FilePerms {

    /** 不需要實體，僅提供權限複製工具。 */
    private FilePerms() {}

    /** 將 fromPath 的 POSIX 權限與擁有者:群組複製到 toPath；無 POSIX 則嘗試 ACL。 */
    static void copy(Path fromPath, Path toPath) throws Exception {
        PosixFileAttributeView src = Files.getFileAttributeView(fromPath, PosixFileAttributeView.class);
        if (src != null) {
            copyPosix(src.readAttributes(), fromPath, toPath);
            return;
        }
        AclFileAttributeView srcAcl = Files.getFileAttributeView(fromPath, AclFileAttributeView.class);
        if (srcAcl != null) {
            copyAcl(srcAcl, fromPath, toPath);
        }
    }

    private static void copyPosix(PosixFileAttributes a, Path fromPath, Path toPath) throws Exception {
        PosixFileAttributeView dst = Files.getFileAttributeView(toPath, PosixFileAttributeView.class);
        // Permissions go first so they stay applied even if the owner change below is refused.
        dst.setPermissions(a.permissions());   // 先套權限
        try {
            // Owner and group are changed only when they differ, so a non-root run succeeds when
            // they already match.
            if (!a.owner().equals(dst.readAttributes().owner())) dst.setOwner(a.owner());
            if (!a.group().equals(dst.readAttributes().group())) dst.setGroup(a.group());
        } catch (Exception e) {
            // 權限已套用，但擁有者:群組無法保留
            throw new IllegalStateException("無法保留 " + fromPath.getFileName()
                    + " 的擁有者 " + a.owner().getName() + ":" + a.group().getName()
                    + "(請改用 root 或該檔案的擁有者執行本工具)");
        }
    }

    /** 以 ACL 方式複製存取權限與擁有者。 */
    private static void copyAcl(AclFileAttributeView src, Path fromPath, Path toPath) throws Exception {
        AclFileAttributeView dst = Files.getFileAttributeView(toPath, AclFileAttributeView.class);
        List<AclEntry> acl = src.getAcl();
        // setAcl is called only when the lists differ, so an unchanged file needs no administrator
        // rights.
        if (!acl.equals(dst.getAcl())) {
            try {
                dst.setAcl(acl);
            } catch (Exception e) {
                throw new IllegalStateException("無法保留 " + fromPath.getFileName()
                        + " 的存取權限(請以系統管理員身分執行本工具)");
            }
        }
        try {
            // Any failure reading or setting the owner is swallowed once the ACL is in place.
            UserPrincipal owner = src.getOwner();
            if (!owner.equals(dst.getOwner())) dst.setOwner(owner);
        } catch (Exception ignore) {
            // ACL 已複製；擁有者比對是盡力而為
        }
    }
}
