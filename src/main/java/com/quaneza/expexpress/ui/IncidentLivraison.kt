/*
 * Names the two delivery incident kinds, DEFAUT and MODIFICATION.
 */
package com.quaneza.expexpress.ui

enum class IncidentLivraison { DEFAUT, MODIFICATION }
