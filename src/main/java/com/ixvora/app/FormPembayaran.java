package com.ixvora.app;

import androidx.appcompat.app.AppCompatActivity;

public class FormPembayaran extends AppCompatActivity {
}
