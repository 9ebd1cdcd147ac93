package model

enum class DiagnosticStatus { Active, NotActive }
