package com.jalrilin.ducommcore.model

/**
 * A contact row picked on the group-create screen.
 */
class CreateGroupItem
