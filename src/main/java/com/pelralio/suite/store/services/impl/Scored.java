package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;

/** Équipement associé à son score. */
record Scored(Equipement item, int score) {
}
