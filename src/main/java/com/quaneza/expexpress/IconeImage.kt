package com.quaneza.expexpress

/**
 * Classe servant de point d'accès aux ressources pour charger l'icône de la barre système.
 */
private class IconeImage
