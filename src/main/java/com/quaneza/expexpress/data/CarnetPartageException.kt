package com.quaneza.expexpress.data

/** Erreur liée au partage d'un carnet. */
class CarnetPartageException(message: String) : Exception(message)
