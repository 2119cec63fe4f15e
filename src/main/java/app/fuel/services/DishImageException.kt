package app.fuel.services

/** Thrown by a [DishImageGenerationService] when a render can't be produced. */
class DishImageException : Exception("notSupported")
