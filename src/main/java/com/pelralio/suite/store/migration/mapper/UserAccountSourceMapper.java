/*
 * Builds a UserAccount from the current row of a source ResultSet, copying profile fields,
 * account-status flags, tokens and timestamps through MigrationJdbcUtils with the caller's label
 * set. No defaults or transformations are applied, so each field receives what the matching getter
 * returns. The caller puts rs on a row and supplies the label set before each call.
 */
package com.pelralio.suite.store.migration.mapper;

import com.pelralio.suite.store.migration.jdbc.MigrationJdbcUtils;
import com.pelralio.suite.store.models.UserAccount;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

public final class UserAccountSourceMapper {

    private UserAccountSourceMapper() {}

    public static UserAccount map(ResultSet rs, Set<String> labels) throws SQLException {
        UserAccount u = new UserAccount();
        u.setId(MigrationJdbcUtils.getString(rs, labels, "id"));
        u.setApiObjetId(MigrationJdbcUtils.getString(rs, labels, "api_objet_id"));
        u.setPhone(MigrationJdbcUtils.getString(rs, labels, "phone"));
        u.setEmail(MigrationJdbcUtils.getString(rs, labels, "email"));
        u.setStructureId(MigrationJdbcUtils.getString(rs, labels, "structure_id"));
        u.setFirstName(MigrationJdbcUtils.getString(rs, labels, "first_name"));
        u.setLastName(MigrationJdbcUtils.getString(rs, labels, "last_name"));
        u.setProfileImage(MigrationJdbcUtils.getString(rs, labels, "profile_image"));
        u.setRole(MigrationJdbcUtils.getString(rs, labels, "role"));
        u.setRoleId(MigrationJdbcUtils.getString(rs, labels, "role_id"));
        u.setColor(MigrationJdbcUtils.getString(rs, labels, "color"));
        u.setLastConnectedAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "last_connected_at"));
        // password, access_token and refresh_token are copied as the stored strings. This mapper
        // does not hash, decode or regenerate them.
        u.setPassword(MigrationJdbcUtils.getString(rs, labels, "password"));
        // The four account-status flags are copied without null fallbacks, so a null column gives
        // whatever getBoolean yields.
        u.setAccountNonExpired(MigrationJdbcUtils.getBoolean(rs, labels, "account_non_expired"));
        u.setAccountNonLocked(MigrationJdbcUtils.getBoolean(rs, labels, "account_non_locked"));
        u.setCredentialsNonExpired(MigrationJdbcUtils.getBoolean(rs, labels, "credentials_non_expired"));
        u.setEnabled(MigrationJdbcUtils.getBoolean(rs, labels, "enabled"));
        u.setPhoneVerifiedAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "phone_verified_at"));
        u.setAccessToken(MigrationJdbcUtils.getString(rs, labels, "access_token"));
        u.setMatricule(MigrationJdbcUtils.getString(rs, labels, "matricule"));
        u.setSignaturePath(MigrationJdbcUtils.getString(rs, labels, "signature_path"));
        u.setRefreshToken(MigrationJdbcUtils.getString(rs, labels, "refresh_token"));
        u.setCurrentAddress(MigrationJdbcUtils.getString(rs, labels, "current_address"));
        // structure_list_ids is the one list column here and is read with getStringList, while
        // structure_id above stays a single string.
        u.setStructureListIds(MigrationJdbcUtils.getStringList(rs, labels, "structure_list_ids"));
        // check_in_at and check_out_at are copied independently, so a row with a check-in and no
        // check-out keeps that pair as read.
        u.setCheckInAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "check_in_at"));
        u.setCheckOutAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "check_out_at"));
        u.setSuiteDataVersion(MigrationJdbcUtils.getInteger(rs, labels, "suite_data_version"));
        u.setCreateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "create_at"));
        u.setUpdateAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "update_at"));
        u.setDeleteAt(MigrationJdbcUtils.getOffsetDateTime(rs, labels, "delete_at"));
        return u;
    }
}
