/*
 * Draws one contact row in a lazy list. It reads the Contact at the given index, builds four click
 * actions bound to that contact, hands them to LigneContact and draws a divider below. Editing and
 * deletion only store the contact in the shared MutableState holders, so the caller reacts to
 * those changes.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.data.Contact

private class CarnetItemContent(
    private val items: List<Contact>,
    private val vm: AppViewModel,
    private val tableau: Boolean,
    private val editionDelegate: MutableState<Contact?>,
    private val aSupprimerDelegate: MutableState<Contact?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        val code = c.codeProduit
        // The product code is passed only when it is set and differs from the default in settings;
        // a blank code or the default code gives null.
        val produit = code.takeIf { it.isNotBlank() && it != vm.settings.codeProduitDefaut }
        val keep = c.id == vm.settings.expediteurParDefautId
        // Clears the form, picks this contact as recipient, then moves to the new-send screen.
        val choisir = {
            vm.reinitialiserFormulaire()
            vm.choisirDestinataire(c)
            vm.ecran = Ecran.NOUVEL_ENVOI
            Unit
        }
        val definir = { vm.definirExpediteurParDefaut(c) }
        val editer = { editionDelegate.value = c }
        val supprimer = { aSupprimerDelegate.value = c }
        LigneContact(c, produit, keep, tableau, choisir, definir, editer, supprimer)
        HorizontalDivider(color = line)
    }
}
