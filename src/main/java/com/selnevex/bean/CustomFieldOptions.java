package com.selnevex.bean;

/**
 * One option of a FeedbackTicket's custom field list.
 */
public class CustomFieldOptions {
}
