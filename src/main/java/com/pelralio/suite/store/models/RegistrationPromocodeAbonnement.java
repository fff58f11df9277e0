/*
 * Maps a row pairing a promo code id with an abonnement id, both kept as plain strings. The JPA
 * pre-persist hook fills in the key just before the first insert.
 */
package com.pelralio.suite.store.models;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "registration_promo_code_abonnement")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class RegistrationPromocodeAbonnement
{
    @Id
    String id;
    String idPromoCode;
    String idAbonnement;

    @PrePersist
    protected void onCreate()
    {
        // A caller-supplied non-empty id is kept, so only a missing or empty id gets a random UUID
        // string.
        if (id == null || id.isEmpty()) {
            this.id = UUID.randomUUID().toString();
        }
    }
}
